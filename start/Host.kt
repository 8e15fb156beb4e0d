package start

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.ValueCallback
import android.webkit.WebView
import app.domain.DomainManager
import app.webview2.NativeBridge
import backend.BackendServer
import com.jalvenix.k1_browser.WebViewActivity
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the host's part around the app under Robolectric: the backend stand-in, the stored settings
 * pointed at it, the activity's start as a new process would see it, and time passing on the main
 * thread while background work finishes.
 */
object Host {
    val dataFile = File("stubs/backend/backend.json")

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())!!

    fun startBackend(): BackendServer {
        val server = BackendServer(dataFile)
        prefs().edit()
            .putString("localConfigKey", JSONArray(listOf(server.base)).toString())
            .putString("localDomainKey", JSONArray(listOf("${server.base}/api")).toString())
            .putString("local_h5_list", JSONArray(listOf("${server.base}/h5")).toString())
            .putString("local_h5_domain", "${server.base}/h5")
            .putString("lastUseDomainKey", "${server.base}/api")
            .commit()
        return server
    }

    /** The last activity launched, for its later lifecycle steps. */
    lateinit var controller: ActivityController<WebViewActivity>

    fun launch(intent: Intent? = null): WebViewActivity {
        DomainManager.running.set(false)
        controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        return controller.get()
    }

    /** Runs the main looper, letting other threads post to it, until done() or the time is up. */
    fun waitFor(millis: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun bridge(activity: WebViewActivity) = shadowOf(activity.webView).getJavascriptInterface("nativeBridge") as NativeBridge
}

/** A WebView shadow that keeps every script the app sends to the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts: MutableList<String> = CopyOnWriteArrayList()
    }
}
