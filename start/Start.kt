/*
 * Holds the single test that drives the app and a main that runs it through JUnit, taking the
 * calls file from its first argument. main puts that path in the start.calls system property,
 * which the test reads, and the exit code follows the test result. All output goes to standard
 * out.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import cn.thinkingdata.analytics.TDAnalytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts WebViewActivity under Robolectric against the backend stand-in, prints what the screen
 * shows, the URL the WebView loaded and the stored settings, then passes page calls
 * (`handlerName argsJson`, one a line, from the file given or standard input) to the registered
 * nativeBridge and prints each answer, what it started or stored, and each script sent back. The
 * Google sign-in screen, when asked for, answers with a signed-in account. When the calls end it
 * closes the activity, as a user leaving the app would, and prints the analytics events tracked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class Start {
    @Test
    fun run() {
        // Started before launch because startBackend stores its addresses in the preferences the
        // activity reads.
        val server = Host.startBackend()
        println("backend: ${server.base}")
        val activity = Host.launch()
        // Kept so a later change of the splash drawable can be detected.
        val placeholder = activity.shimmerView.drawable
        // Advances the main looper by 100 ms to run posted start-up work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Waits up to 15 s for k1_service_url to be stored; the result is ignored, so a timeout
        // only delays the output.
        Host.waitFor { Host.prefs().contains("k1_service_url") }
        // Then waits up to 5 s for the splash drawable to be replaced.
        Host.waitFor(5000) { activity.shimmerView.drawable !== placeholder }
        // Runs the page-load callbacks as if the page had finished loading, before the screen is
        // read.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks()
        val shown = { v: View -> if (v.visibility == View.VISIBLE) "shown" else "hidden" }
        // One-line screen summary, compared after each call so only changes print; a dialog counts
        // only while it is showing.
        val screen = {
            "loading page ${shown(activity.mLoadingPage)}, error page ${shown(activity.mErrorPage)}, first reload " +
                "${shown(activity.mFirstReload)}, dialog: ${ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.javaClass?.simpleName ?: "none"}"
        }
        println("loading page: ${shown(activity.mLoadingPage)} (${activity.mLoadingText.text} | ${activity.mClickEnter.text})")
        println("splash: ${activity.shimmerView.drawable.let { if (it !== placeholder && it is BitmapDrawable) "image ${it.bitmap.width}x${it.bitmap.height} from ${Host.prefs().getString("loading_image_url", "")}" else "placeholder" }}")
        println("error page: ${shown(activity.mErrorPage)}; first reload: ${shown(activity.mFirstReload)}")
        println("loaded URL: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("backend requests: ${server.requests}")
        var state = screen()
        println("screen: $state")
        // Snapshot kept so each call prints only the settings it changed.
        var settings = Host.prefs().all.toSortedMap()
        println("settings:")
        settings.forEach { (k, v) -> println("  $k = $v") }
        // Drains activities started at launch so the loop below sees only those each call starts.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started at launch: $it") }
        val bridge = Host.bridge(activity)
        // A missing or empty start.calls property means standard input.
        val input = System.getProperty("start.calls")?.takeIf { it.isNotEmpty() }?.let { File(it).bufferedReader() }
            ?: System.`in`.bufferedReader()
        // Blank lines and lines starting with # are skipped.
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            RecordingWebView.scripts.clear()
            println("> $line")
            // The handler name is the text before the first space and the rest is the JSON args;
            // with no space or blank args, "[]" is passed.
            println("< ${bridge.callHandler(line.substringBefore(' '), line.substringAfter(' ', "[]").ifBlank { "[]" })}")
            // done is always false, so this always runs the looper for the full 500 ms while other
            // threads post back.
            Host.waitFor(500) { false }
            // Loops until no started activity is left, since answering a sign-in may start another
            // one.
            while (true) {
                val intent = shadowOf(activity).nextStartedActivity ?: break
                println("started: $intent ${intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
                if (intent.action == GoogleSignIn.ACTION_SIGN_IN) {
                    // The token ends with the serverClientId extra, so the output shows which
                    // client id was asked for.
                    val account = Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token-" + intent.getStringExtra("serverClientId"))
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, account)
                    Host.waitFor(500) { false }
                }
            }
            RecordingWebView.scripts.forEach { println("js: ${it.take(300)}") }
            // Prints the screen only when its summary differs from the last one printed.
            if (screen() != state) println("screen: ${screen().also { state = it }}")
            val now = Host.prefs().all.toSortedMap()
            (now.keys + settings.keys).toSortedSet().filter { now[it] != settings[it] }.forEach { println("stored: $it = ${now[it]}") }
            settings = now
        }
        // Destroying the activity runs its exit path before the tracked events are read.
        Host.controller.destroy()
        println("closed; analytics events tracked: ${TDAnalytics.instance.events.joinToString { it.first }}")
        server.stop()
    }
}

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // Empty when no argument is given, which the test reads as standard input.
    System.setProperty("start.calls", args.firstOrNull() ?: "")
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // Exit code 0 only when the test passed.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
