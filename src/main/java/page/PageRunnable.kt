package page

import app.webview.ConfigHandler
import app.webview2.NativeBridge

/** The refresh dialog's button: frees the bridge's dialog slot so a later request can show one, and reloads. */
class PageRunnable(private val handler: ConfigHandler, private val bridge: NativeBridge, private val kind: Int) : Runnable {
    override fun run() {
        bridge.refreshDialog = null
        handler.activity.reloadPage(null)
    }
}
