package com.jalvenix.k1_browser

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import app.domain.RequestDispatcher
import java.util.concurrent.ThreadPoolExecutor
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import start.Host

/** A browser that handles ACTION_VIEW for a test's URL. */
fun browser() = ResolveInfo().apply {
    activityInfo = ActivityInfo().apply {
        packageName = "browser"
        name = "Browser"
        applicationInfo = ApplicationInfo().apply { packageName = "browser" }
    }
}

/** Each test starts with no stored settings but those pointing at a fresh backend stand-in. */
abstract class AppTest {
    lateinit var server: BackendServer
    val prefs get() = Host.prefs()
    val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun startBackend() {
        prefs.edit().clear().commit()
        server = Host.startBackend()
    }

    /** Lets this test's domain and config requests finish, so that none lands in the next test. */
    @After
    fun stopBackend() {
        val executor = RequestDispatcher.executor as ThreadPoolExecutor
        Host.waitFor(10000) { executor.activeCount == 0 && looper.isIdle }
        server.stop()
    }

    /** Launches the activity and waits until the remote config is applied and a page is loading. */
    fun launch(): WebViewActivity = Host.launch().also { activity ->
        assertTrue(Host.waitFor { prefs.contains("k1_service_url") })
        Host.waitFor(2000) { activity.webView.url != null }
        generateSequence { shadowOf(activity).nextStartedActivity }.count()
    }
}
