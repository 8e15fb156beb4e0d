package tasks

import android.view.View
import app.webview.ConfigHandler

/** The page reported that it finished loading: the loading page goes and the 10-s check stands down. */
class ConfigHandlerTask(private val handler: ConfigHandler, private val kind: Int) : Runnable {
    override fun run() {
        val activity = handler.activity
        activity.pageLoaded = true
        activity.mLoadingPage.visibility = View.GONE
    }
}
