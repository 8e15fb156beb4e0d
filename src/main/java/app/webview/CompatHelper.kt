package app.webview

import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** API 33 back-callback registration, kept apart so older platforms never load it. */
object CompatHelper {
    @JvmStatic
    fun registerBackCallback(dispatcher: OnBackInvokedDispatcher, callback: OnBackInvokedCallback) =
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
}

/** API 26 WebView settings. */
object WebViewHelper {
    @JvmStatic
    fun configure(webView: WebView) {
        webView.settings.safeBrowsingEnabled = false
    }
}
