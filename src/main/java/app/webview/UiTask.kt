package app.webview

import android.view.View
import app.domain.DomainManager
import com.jalvenix.k1_browser.WebViewActivity

/**
 * The activity's timed steps: 0 loads the launch URL (100 ms after onCreate), 1 is the 10-s check
 * that offers the first-reload button while the page has not reported completion, 2 runs once
 * DomainInitTask has settled the domains and loads the launch URL when the page is not on the
 * chosen H5 domain.
 */
class UiTask(private val activity: WebViewActivity, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> activity.webView.loadUrl(activity.buildLaunchUrl())
            1 -> if (!activity.pageLoaded) {
                activity.reloadScheduled = true
                activity.mFirstReload.visibility = View.VISIBLE
            }
            else -> if (activity.webView.url?.contains(DomainManager.getH5Domain()) != true) {
                activity.webView.loadUrl(activity.buildLaunchUrl())
            }
        }
    }
}
