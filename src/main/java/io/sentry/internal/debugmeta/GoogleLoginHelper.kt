package io.sentry.internal.debugmeta

import android.app.Dialog
import app.webview2.NativeBridge

/** Google sign-in in progress: its loading dialog and the bridge that hears the outcome. */
class GoogleLoginHelper(@JvmField val loadingDialog: Any, @JvmField val bridge: Any, private val kind: Int) {

    /** Reports a failed sign-in to the page and closes the loading dialog. */
    fun reportFailure(code: Int, message: String) {
        (loadingDialog as Dialog).dismiss()
        (bridge as NativeBridge).callJs(
            "nativeGoogleSignInSuccess",
            mapOf("isSuccess" to false, "code" to code, "message" to message)
        )
    }
}
