package io.sentry.internal.debugmeta

import android.app.Dialog
import app.webview2.NativeBridge

/** Google sign-in in progress: its loading dialog (b) and the bridge (c) that hears the outcome. */
class c_2(@JvmField val b: Any, @JvmField val c: Any, private val kind: Int) {

    /** Reports a failed sign-in to the page and closes the loading dialog. */
    fun B(code: Int, message: String) {
        (b as Dialog).dismiss()
        (c as NativeBridge).callJs(
            "nativeGoogleSignInSuccess",
            mapOf("isSuccess" to false, "code" to code, "message" to message)
        )
    }
}
