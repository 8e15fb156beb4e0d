/*
 * Passes WebView load progress to an ImageProgressBar and answers page file inputs by launching a
 * system content picker. The WebView's callback is kept in activity.filePathCallback so a later
 * result for FILE_CHOOSER_REQUEST_CODE can be matched to it.
 */
package app.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.jalvenix.k1_browser.WebViewActivity
import com.jalvenix.k1_browser.view.ImageProgressBar

class PageChromeClient(
    private val activity: WebViewActivity,
    private val progressBar: ImageProgressBar
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Progress updates are dropped while activity.reloadScheduled is true.
        if (!activity.reloadScheduled) {
            progressBar.setProgress(newProgress * 1.0f)
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Cancel previous callback
        activity.filePathCallback?.onReceiveValue(null)
        // The earlier callback is answered with null first, because WebView expects each callback
        // to be completed exactly once.
        activity.filePathCallback = filePathCallback

        // Create intent to open file chooser
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            val acceptTypes = fileChooserParams.acceptTypes.orEmpty().filter { it.isNotBlank() }
            // One type is the intent's type; several go in EXTRA_MIME_TYPES under "*/*".
            this.type = if (acceptTypes.size == 1) acceptTypes[0] else "*/*"
            if (acceptTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            // Multiple selection is requested no matter what mode fileChooserParams asks for.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        return try {
            // Returning true promises WebView that the callback will be answered. On failure the
            // callback is cleared and false is returned.
            activity.startActivityForResult(intent, activity.FILE_CHOOSER_REQUEST_CODE)
            true
        } catch (e: Exception) {
            activity.filePathCallback = null
            false
        }
    }
}
