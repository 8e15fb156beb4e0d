/*
 * Injects a JavaScript shim at each page start and shows the activity's error page when a
 * main-domain resource fails to load. The shim defines window.flutter_inappwebview.callHandler,
 * which forwards calls to window.nativeBridge.callHandler with the arguments as a JSON string,
 * parses the string result and returns it as a Promise. onReceivedError ignores script, stylesheet
 * and image-like URLs and any URL outside DomainManager.getH5Domain(). It then swaps the loading
 * view for the error view and passes an app_load_failure event to a_2.o.
 */
package app.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.domain.DomainManager
import com.jalvenix.k1_browser.WebViewActivity
import io.sentry.config.a_2
import java.util.Locale

class PageErrorClient(private val activity: WebViewActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // An existing flutter_inappwebview object is kept and only callHandler is replaced. A
        // throw from the bridge or from JSON.parse rejects the Promise.
        val injectionJs = "if (!window.flutter_inappwebview) {\n" +
                "    window.flutter_inappwebview = {};\n" +
                "}\n" +
                "window.flutter_inappwebview.callHandler = function(handlerName) {\n" +
                "    var args = Array.prototype.slice.call(arguments, 1);\n" +
                "    return new Promise(function(resolve, reject) {\n" +
                "        try {\n" +
                "            var resultStr = window.nativeBridge.callHandler(handlerName, JSON.stringify(args));\n" +
                "            resolve(JSON.parse(resultStr));\n" +
                "        } catch(e) {\n" +
                "            reject(e);\n" +
                "        }\n" +
                "    });\n" +
                "};"
        activity.webView.evaluateJavascript(injectionJs, null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        val url = request?.url ?: return
        
        // These are substring checks, so a URL such as "/app.json" also contains ".js" and is
        // skipped.
        if (url.toString().contains(".js") || url.toString().contains(".css")) {
            return
        }
        
        if (url.toString().contains(DomainManager.getH5Domain())) {
            val urlStr = url.toString()
            if (urlStr != null && urlStr.length != 0) {
                val urlLower = urlStr.lowercase(Locale.ROOT)
                // "image" and "img" match anywhere in the URL, so "/img/logo" or "?imageId=3" are
                // ignored as well.
                if (urlLower.endsWith(".png") || urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") || urlLower.endsWith(".webp") || urlLower.endsWith(".gif") || urlLower.contains("image") || urlLower.contains("img")) {
                    return
                }
            }
            
            // Texts are refreshed only when the error page is about to appear, so repeated errors
            // do not redo them.
            if (activity.mErrorPage.visibility == View.GONE) {
                activity.applyLocalizedTexts()
                activity.mErrorPage.visibility = View.VISIBLE
            }
            
            if (activity.mLoadingPage.visibility == View.VISIBLE) {
                activity.mLoadingPage.visibility = View.GONE
            }
            
            // Only the report needs a non-null error; the view switch above happens either way.
            error?.let {
                a_2.o("app_load_failure", mapOf("url" to url.toString(), "error" to it.description.toString()))
            }
        }
    }
}
