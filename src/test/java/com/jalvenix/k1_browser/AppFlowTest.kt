/*
 * Robolectric tests that drive the browser activity end to end against the local backend that
 * AppTest starts. Each test starts from cleared preferences. launch() waits until the remote
 * config has stored a service URL, so the checks on requests and stored keys run after domain
 * resolution. Main-looper time is advanced by hand with idleFor, which is how the timed UiTask
 * steps get triggered. Page events and clicks are fed straight into the WebView's clients and
 * views.
 */
package com.jalvenix.k1_browser

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ImageView
import app.domain.DomainManager
import app.domain.HttpResponse
import app.domain.RequestDispatcher
import com.bumptech.glide.CommonUtils
import domain.ApiDomain
import domain.ApiModel
import app.webview.ConfigHandler
import cn.thinkingdata.analytics.TDAnalytics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.Host

@RunWith(RobolectricTestRunner::class)
class AppFlowTest : AppTest() {
    @Test
    fun launchShowsTheLoadingPageThenLoadsTheLaunchUrlAndOffersReloadAfterTenSeconds() {
        // The stored channel and promotion code become query parameters of the launch URL.
        prefs.edit().putString("channelId", "7").putString("promotion_code", "P1").commit()
        val activity = Host.launch()
        // No language is stored, so the loading text is the "ur" loading_hint.
        assertEquals("لوڈ ہو رہا ہے…", activity.mLoadingText.text.toString())
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("nativeBridge"))
        // A first launch clears the WebView cache and records the app version, so the second
        // launch in the last line skips the clear.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertEquals("0.7.58", prefs.getString("last_webview_cache_version", null))
        // UiTask 0 fires 100 ms after onCreate and loads the launch URL.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("${server.base}/h5?source=app&channel_id=7&promotion_code=P1&currency_code=PKR", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.mFirstReload.visibility)
        // After ten more seconds without a completion report, UiTask 1 shows the first-reload
        // button and sets reloadScheduled.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, activity.mFirstReload.visibility)
        assertTrue(activity.reloadScheduled)
        assertFalse(shadowOf(Host.launch().webView).wasClearCacheCalled())
    }

    @Test
    fun domainResolutionProbesThenAsksForTheGlobalConfigAndAppliesIt() {
        val activity = launch()
        // Order matters: the update check comes first, then a HEAD probe of the H5 domain, then
        // the global config with the default language and channel 0.
        assertEquals(
            listOf("GET /api/v1/app/checkUpdate", "HEAD /h5", "GET /api/v1/public/getGlobalConfV2?language=ur&channel_id=0"),
            server.requests.take(3)
        )
        assertEquals("${server.base}/api", prefs.getString("lastUseDomainKey", null))
        assertEquals("${server.base}/support/ur", prefs.getString("k1_service_url", null))
        assertEquals("local-sentry-dsn", prefs.getString("sentry_config", null))
        // The splash image arrives asynchronously, so waitFor polls for up to 5 s until a
        // 1920-px-tall bitmap is shown.
        assertTrue(Host.waitFor(5000) { activity.shimmerView.drawable.let { it is BitmapDrawable && it.bitmap.height == 1920 } })
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.shimmerView.scaleType)
        // Without a stored loading_image_url, loadSplashImage shows its image with FIT_CENTER.
        prefs.edit().remove("loading_image_url").commit()
        activity.loadSplashImage()
        assertEquals(ImageView.ScaleType.FIT_CENTER, activity.shimmerView.scaleType)
    }

    @Test
    fun deadApiDomainsFallBackToTheConfigSourceAndItsListsAreSaved() {
        // Every stored domain points at a closed local port, so each probe fails and resolution
        // must fall back to the config source.
        prefs.edit().putString("localDomainKey", "[\"http://127.0.0.1:1/api\"]").putString("lastUseDomainKey", "http://127.0.0.1:1/api")
            .putString("local_h5_domain", "http://127.0.0.1:1/h5").commit()
        val activity = launch()
        assertTrue(server.requests.contains("HEAD /h5"))
        // Stored JSON may escape slashes as \/, so they are unescaped before the comparison.
        assertEquals("[\"${server.base}/api\"]", prefs.getString("localDomainKey", null)!!.replace("\\/", "/"))
        assertEquals("${server.base}/api", prefs.getString("lastUseDomainKey", null))
        assertEquals("${server.base}/h5", prefs.getString("local_h5_domain", null))
        val before = server.requests.size
        prefs.edit().remove("k1_service_url").commit()
        // A dead first entry and a trailing slash on the second entry must still reach the config
        // endpoint. The request then carries only the language parameter.
        RequestDispatcher.tryDomain(listOf("http://127.0.0.1:1/api", "${server.base}/api/"), linkedMapOf("language" to "en"), ConfigHandler(activity), 0)
        assertTrue(Host.waitFor { prefs.contains("k1_service_url") })
        assertTrue(server.requests.drop(before).contains("GET /api/v1/public/getGlobalConfV2?language=en"))
        // While stopped is set, fetchConfig and firstReachableDomain both give null. The flag is
        // reset in finally because DomainManager is shared by later tests.
        DomainManager.stopped.set(true)
        try {
            assertNull(DomainManager.fetchConfig(server.base))
            assertNull(DomainManager.firstReachableDomain(listOf("${server.base}/api")))
        } finally {
            DomainManager.stopped.set(false)
        }
    }

    @Test
    fun domainListsSkipBadEntriesAndBadJsonGivesEmptyLists() {
        // Non-object entries are dropped, an object without a url is kept with url null, a missing
        // sort becomes null, and empty strings in config_domain are dropped.
        val model = CommonUtils.parseDomains("""{"api_domain":[{"url":"a","sort":2},"x",{"sort":1}],"config_domain":["c",""],"h5_domain":[{"url":"h"}]}""")
        assertEquals(listOf(ApiDomain("a", 2), ApiDomain(null, 1)), model.apiDomain)
        assertEquals(listOf("c"), model.configDomain)
        assertEquals(listOf(ApiDomain("h", null)), model.h5Domain)
        // Unparseable JSON yields a model of four empty lists rather than an exception.
        assertEquals(ApiModel(emptyList(), emptyList(), emptyList(), emptyList()), CommonUtils.parseDomains("not json"))
    }

    @Test
    fun h5SelectionFallsBackToTheListThenToAFreshConfig() {
        launch()
        val dead = "http://127.0.0.1:1/h5"
        // The stored H5 domain is dead, so selection moves on to the next reachable entry of
        // h5Domains.
        prefs.edit().putString("local_h5_domain", dead).commit()
        DomainManager.h5Domains = listOf(dead, "${server.base}/h5")
        DomainManager.selectH5Domain()
        assertEquals("${server.base}/h5", DomainManager.getH5Domain())
        // With only a dead candidate and no stored list, selection fetches a fresh config from
        // configDomains and saves its H5 list under local_h5_list.
        prefs.edit().putString("local_h5_domain", dead).remove("local_h5_list").commit()
        DomainManager.h5Domains = listOf(dead)
        DomainManager.configDomains = listOf(server.base)
        DomainManager.selectH5Domain()
        assertEquals("${server.base}/h5", DomainManager.getH5Domain())
        assertTrue(prefs.getString("local_h5_list", "")!!.contains("/h5"))
    }

    @Test
    fun remoteConfigPicksTheLanguagesLinkAndLeavesStoredValuesOnFailure() {
        val handler = ConfigHandler(launch())
        // Builds a successful response with the given code, splicing the links array in as raw
        // JSON.
        fun apply(code: Int, links: String) = handler.applyRemoteConfig(HttpResponse(
            "{\"code\":$code,\"data\":{\"image_domain\":\"cdn/\",\"online_customer_service_config\":{\"customer_service_links\":$links}}}", null, 200, true))
        val en = "{\"url\":\"https://en.example\",\"language_config\":[{\"language_codes\":[\"en\"]}]}"
        val ur = "{\"url\":\"https://ur.example\",\"language_config\":[{\"language_codes\":[\"ur_PK\"]}]}"
        // No language is stored, so "ur" applies and the link coded "ur_PK" is chosen over the
        // "en" link.
        apply(0, "[$en,$ur]")
        assertEquals("https://ur.example", prefs.getString("k1_service_url", null))
        // "fr" matches neither link, so the "en" link is stored.
        prefs.edit().putString("language", "fr").commit()
        apply(0, "[$en,$ur]")
        assertEquals("https://en.example", prefs.getString("k1_service_url", null))
        // An ftp link is not accepted, and HOME_URL is stored instead.
        apply(0, "[{\"url\":\"ftp://x\"}]")
        assertEquals(WebViewActivity::HOME_URL.get(handler.activity), prefs.getString("k1_service_url", null))
        // A non-zero code, and then a failed response with code -1, both leave the stored URL
        // unchanged.
        apply(1, "[$en]")
        handler.applyRemoteConfig(HttpResponse("All domains failed", null, -1, false))
        assertEquals(WebViewActivity::HOME_URL.get(handler.activity), prefs.getString("k1_service_url", null))
    }

    @Test
    fun h5FailuresShowTheErrorPageAndReloadRestoresTheLoadingPage() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun fail(url: String) = client.onReceivedError(activity.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, error)
        // Failures of scripts, styles, images and sub-paths under the H5 domain do not show the
        // error page, and neither does a failure on another host.
        listOf("app.js", "style.css", "logo.png", "img/a").forEach { fail("${server.base}/h5/$it") }
        fail("https://other.example/page")
        assertEquals(View.GONE, activity.mErrorPage.visibility)
        // A failure of the main H5 URL swaps the loading page for the error page.
        fail("${server.base}/h5?source=app")
        assertEquals(View.VISIBLE, activity.mErrorPage.visibility)
        assertEquals(View.GONE, activity.mLoadingPage.visibility)
        // The error page's reload button reloads once and brings the loading page back.
        activity.mReloadButton.performClick()
        assertEquals(View.GONE, activity.mErrorPage.visibility)
        assertEquals(View.VISIBLE, activity.mLoadingPage.visibility)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // On another host, the first-reload button loads the launch URL afresh instead of
        // reloading, so the reload count stays at 1.
        activity.webView.loadUrl("https://other.example/page")
        activity.mFirstReload.performClick()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith("${server.base}/h5?source=app"))
        // A page start on the H5 domain injects a script that calls
        // flutter_inappwebview.callHandler.
        client.onPageStarted(activity.webView, "${server.base}/h5", null)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("flutter_inappwebview.callHandler"))
    }

    @Test
    fun customerServiceOpensTheBrowserWithTheAccountOrToastsWithoutOne() {
        val activity = launch()
        // The saved userId, username and hash become the uid, name and hash query parameters of
        // the customer-service URL.
        Host.bridge(activity).callHandler("saveAccount", """[{"username":"ali","password":"pw","userId":"42","k1tks_hash":"h"}]""")
        // No app resolves the URL, so the click starts nothing and shows the "ur"
        // no_browser_detected toast.
        activity.mCustomerAnimationView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("کوئی براؤزر نہیں ملا", ShadowToast.getTextOfLatestToast())
        val url = "${server.base}/support/ur?uid=42&name=ali&hash=h"
        // Once a browser resolves that exact URL, the error page's customer button opens it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser())
        activity.mErrorCustomer.performClick()
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackInHistoryElseTwoQuickPressesSendTheTaskBack() {
        val activity = launch()
        // While the WebView has history, back navigates within it instead of leaving.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)
        // Presses 2.5 s apart each count as a first press, so the task stays put. A second press
        // 0.5 s later sends the task back.
        looper.idleFor(Duration.ofMillis(2500))
        activity.onBackPressed()
        looper.idleFor(Duration.ofMillis(2500))
        activity.onBackPressed()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        looper.idleFor(Duration.ofMillis(500))
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun fileChooserAnswersThePageWithOneSeveralOrNoFiles() {
        val activity = launch()
        val client = shadowOf(activity.webView).webChromeClient
        // params reads accept each time it is asked, so reassigning it changes the MIME type of
        // the later requests.
        var accept = arrayOf("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = accept
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Opens the chooser, checks that it asks for ACTION_GET_CONTENT with the expected type,
        // feeds a result back and returns what the page received. The initial empty list tells
        // "not answered" apart from a null answer.
        fun choose(resultCode: Int, data: Intent?, type: String = "image/*"): List<Uri>? {
            var answer: List<Uri>? = listOf()
            assertTrue(client.onShowFileChooser(activity.webView, ValueCallback { answer = it?.toList() }, params))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            assertEquals(type, request.intent.type)
            shadowOf(activity).receiveResult(request.intent, resultCode, data)
            return answer
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        assertEquals(listOf(a), choose(Activity.RESULT_OK, Intent().setData(a)))
        val clip = ClipData.newRawUri("files", a).apply { addItem(ClipData.Item(b)) }
        // Several picks arrive through clipData, and they reach the page in order.
        assertEquals(listOf(a, b), choose(Activity.RESULT_OK, Intent().apply { clipData = clip }))
        // A cancel still answers the page, with null.
        assertNull(choose(Activity.RESULT_CANCELED, null))
        accept = arrayOf("")
        assertNull(choose(Activity.RESULT_CANCELED, null, "*/*"))
        accept = arrayOf("image/*", "video/*")
        assertNull(choose(Activity.RESULT_CANCELED, null, "*/*"))
    }

    @Test
    fun destroyTracksAppEndWhenAnalyticsIsOn() {
        // The activity is built directly so no config wait happens. Events are cleared after
        // setup, so only destroy's ta_app_end is counted, with analytics turned on by
        // BrowserApplication.
        val controller = org.robolectric.Robolectric.buildActivity(WebViewActivity::class.java).setup()
        TDAnalytics.instance.events.clear()
        controller.destroy()
        assertEquals(listOf("ta_app_end"), TDAnalytics.instance.events.map { it.first })
    }
}
