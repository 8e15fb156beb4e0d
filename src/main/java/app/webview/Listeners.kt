package app.webview

import android.view.View
import android.window.OnBackInvokedCallback
import com.jalvenix.k1_browser.WebViewActivity
import com.jalvenix.k1_browser.view.ImageProgressBar

/** Customer figure (0) and the error page's customer button (1) open customer service. */
class ActivityClickListener(private val activity: WebViewActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) = activity.openInExternalBrowser()
}

/** First-reload (0) and error-page reload (1) buttons reload the page and reset the bar. */
class ProgressClickListener(
    private val activity: WebViewActivity,
    private val bar: ImageProgressBar,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.reloadPage(bar)
}

/** The Android 13+ back callback; it takes the same path as onBackPressed. */
class BackHandler(private val activity: WebViewActivity, private val kind: Int) : OnBackInvokedCallback {
    override fun onBackInvoked() = activity.handleBack()
}

/** Turns a query entry into key=value. */
class EntryFormatter(private val kind: Int) : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}

/** A dialog action whose call() runs when its button is pressed. */
interface CancellableJob : function.Callback
