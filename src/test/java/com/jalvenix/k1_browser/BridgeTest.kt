/*
 * Robolectric tests that call the page's native bridge handlers by name with JSON-array arguments.
 * They check each handler's effect on started intents, WebView state, stored preferences, dialogs
 * and the text returned to the page. Answers are JSON text, which is why strings come back quoted.
 * call() creates the activity on first use and idles the main looper after each call, so posted UI
 * work has run before any assertion. The sign-in tests reach each failure code by driving the
 * request-1001 result and the task listeners directly.
 */
package com.jalvenix.k1_browser

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import app.events.DispatchHelper
import app.webview2.ClickHandler
import app.webview2.DebugMetaHolder
import app.webview2.DialogConfig
import app.webview2.ReportCallback
import app.webview2.NativeBridge
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import dialogs.LoadingDialog
import io.openinstall.api.OpData
import io.sentry.hints.MultiRoleHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.Host

@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTest() {
    private lateinit var activity: WebViewActivity
    private lateinit var bridge: NativeBridge
    private val web get() = shadowOf(activity.webView)

    /**
     * The first call launches and caches the activity and its bridge, so each test works on its
     * own activity after AppTest has cleared preferences.
     */
    private fun call(name: String, args: String = "[]"): String {
        if (!this::activity.isInitialized) {
            activity = launch()
            bridge = Host.bridge(activity)
        }
        return bridge.callHandler(name, args).also { looper.idle() }
    }

    /**
     * Each call takes the next started intent, so assertions see the intents in the order they
     * were started; null means nothing was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun navigationHandlersOpenRewriteLoadAndReload() {
        call("launchUrl", """[{"url":"intent://pay?x=1","recharge_channel_type":9}]""")
        assertEquals("https://pay?x=1", started().dataString)
        // From here on, only intents with a registered resolver start. Type 8 opens the store
        // page, so that page is given a browser first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val store = "https://play.google.com/store/apps/details?hl=en_US&id=com.techlogix.mobilinkcustomer"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser())
        call("launchUrl", """[{"url":"intent://pay?x=1","recharge_channel_type":8}]""")
        assertEquals(store, started().dataString)
        // An empty URL starts nothing.
        call("launchUrl", """[{"url":""}]""")
        assertNull(started())
        call("nativeEnterGame", """[{"url":"https://game.example/"}]""")
        assertEquals("https://game.example/", web.lastLoadedUrl)
        val reloads = web.reloadInvocations
        call("nativeReload", "[{}]")
        assertEquals(reloads + 1, web.reloadInvocations)
        // webLoadingComplete marks the page loaded and hides the loading page.
        call("webLoadingComplete")
        assertTrue(activity.pageLoaded)
        assertEquals(View.GONE, activity.mLoadingPage.visibility)
    }

    @Test
    fun refreshDialogIsShownOnceAndItsButtonReloadsAndFreesTheSlot() {
        // While the bridge holds a dialog, a second webNeedRefresh shows no new one.
        call("webNeedRefresh")
        val dialog = ShadowDialog.getLatestDialog()
        call("webNeedRefresh")
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(dialog.isShowing)
        // The dialog's content is a single button. Clicking it dismisses the dialog, frees
        // bridge.refreshDialog and reloads, which shows the loading page again.
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
        assertNull(bridge.refreshDialog)
        assertEquals(View.VISIBLE, activity.mLoadingPage.visibility)
        // With the slot free, a new dialog is shown.
        call("webNeedRefresh")
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        activity.mErrorPage.visibility = View.VISIBLE
        // A dialog action carrying ReportCallback kind 0 hides the error page when its button is
        // pressed.
        ClickHandler(DialogConfig("t", "m", "ok", ReportCallback(bridge, 0)), 0).onClick(null)
        assertEquals(View.GONE, activity.mErrorPage.visibility)
    }

    @Test
    fun sharingHandlersStartTheirIntentsAndSaveImagesToPictures() {
        call("nativeSharing", """["https://x.example"]""")
        // The started intent wraps another in EXTRA_INTENT, and that inner intent carries the
        // shared text.
        assertEquals("https://x.example", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        call("nativeSms", """[{"phone":"123","message":"hi"}]""")
        started().let { assertEquals("smsto:123", it.dataString); assertEquals("hi", it.getStringExtra("sms_body")) }
        // The base64 PNG header is decoded and inserted into MediaStore under Pictures/K1App. The
        // reply reaches the page asynchronously through nativeSaveImgResult, so the test polls for
        // it.
        call("nativeSaveImg", """["data:image/png;base64,iVBORw0KGgo="]""")
        assertTrue(Host.waitFor(3000) { web.lastEvaluatedJavascript == """nativeSaveImgResult({"success":true});""" })
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/K1App", insert.contentValues.getAsString("relative_path"))
        // Input that cannot be decoded reports success false.
        call("nativeSaveImg", """["not base64!"]""")
        assertTrue(Host.waitFor(3000) { web.lastEvaluatedJavascript == """nativeSaveImgResult({"success":false});""" })
    }

    @Test
    fun storedValueHandlersReadAndWriteTheSettings() {
        // getToken answers an empty JSON string until updateToken is called.
        assertEquals("\"\"", call("getToken"))
        call("updateToken", """["t1"]""")
        assertEquals("\"t1\"", call("getToken"))
        assertEquals("\"ur\"", call("getLanguage"))
        call("languageChange", """[{"language":"en"}]""")
        assertEquals("\"en\"", call("getLanguage"))
        // Accounts are keyed by username: the third call replaces ali's password and type, leaving
        // ali then sara. sara, saved without accountType, gets 1.
        call("saveAccount", """[{"username":"ali","password":"a","userId":"1"}]""")
        call("saveAccount", """[{"username":"sara","password":"b"}]""")
        call("saveAccount", """[{"username":"ali","password":"c","accountType":2}]""")
        val accounts = JSONArray(prefs.getString("save_accounts", null))
        assertEquals(listOf("ali:c:2", "sara:b:1"), List(accounts.length()) {
            accounts.getJSONObject(it).let { a -> "${a["username"]}:${a["password"]}:${a["accountType"]}" }
        })
        // Deleting the account that is also the stored current one also clears the current
        // username, userid and hash.
        prefs.edit().putString("k1_account_username", "ali").putString("k1_account_hash", "h").commit()
        call("deleteAccount", """[{"username":"ali"}]""")
        assertEquals(1, JSONArray(prefs.getString("save_accounts", null)).length())
        assertNull(prefs.getString("k1_account_username", null) ?: prefs.getString("k1_account_userid", null) ?: prefs.getString("k1_account_hash", null))
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("c", "copied"))
        assertEquals("\"copied\"", call("readClipboard"))
        // autoLandscape true requests sensor landscape.
        call("autoLandscape", "[true]")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun deviceHandlersGiveAStableDeviceIdAndTheAttributionId() {
        // deviceId begins with "uuid" and stays the same across calls.
        val info = JSONObject(call("getAllDeviceInfo"))
        assertTrue(info.getString("deviceId").startsWith("uuid"))
        assertEquals(info.getString("deviceId"), JSONObject(call("getAllDeviceInfo")).getString("deviceId"))
        assertEquals("0.7.58", info.getString("appVersion"))
        assertNotNull(JSONObject(info.getString("systemScreen")).getInt("bottom"))
        // The first getAdId starts attribution and answers empty. The id arrives later through the
        // Adjust callback into "adjust_id", and the second call returns it.
        assertEquals("\"\"", call("getAdId", """[{"appToken":"tok"}]"""))
        val adid = prefs.getString("adjust_id", null)!!
        assertEquals("\"$adid\"", call("getAdId", """[{"appToken":"tok"}]"""))
    }

    @Test
    fun cacheSizeSwitchesFromKbToMbAndClearCacheEmptiesIt() {
        // Sizes below 1 MB show in KB with two decimals: 2048 bytes is 2.00KB. Adding 1048576
        // bytes makes 1050624, which shows as 1.00MB.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "webviewCache").apply { mkdirs() }
        File(dir, "a").writeBytes(ByteArray(2048))
        assertEquals("\"2.00KB\"", call("getCacheSize"))
        File(dir, "b").writeBytes(ByteArray(1048576))
        assertEquals("\"1.00MB\"", call("getCacheSize"))
        // clearCache empties the folder that getCacheSize measures and switches the WebView to
        // LOAD_NO_CACHE.
        call("clearCache")
        assertEquals("\"0.00KB\"", call("getCacheSize"))
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.settings.cacheMode)
    }

    /**
     * googleSignIn answers "isAndroid" and shows a LoadingDialog until an outcome arrives.
     */
    private fun signIn(): LoadingDialog {
        assertEquals("isAndroid", call("googleSignIn"))
        val dialog = ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    /**
     * The result always comes back as request 1001 with RESULT_OK, so any failure must come from
     * the data alone.
     */
    private fun answer(data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun googleSignInSendsTheFirebaseIdTokenToThePage() {
        val dialog = signIn()
        // The page receives a three-part token with isSuccess true, the dialog closes and
        // loginCallback is cleared.
        answer(Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"))
        looper.idle()
        val reply = JSONObject(web.lastEvaluatedJavascript.removePrefix("nativeGoogleSignInSuccess(").removeSuffix(");"))
        assertTrue(reply.getBoolean("isSuccess"))
        assertEquals(3, reply.getString("idToken").split('.').size)
        assertFalse(dialog.isShowing)
        assertNull(DebugMetaHolder.loginCallback)
    }

    @Test
    fun googleSignInFailuresReachThePageWithTheirCodes() {
        // Failures are reported through the same nativeGoogleSignInSuccess call, with isSuccess
        // false and a code.
        fun code(): Int {
            looper.idle()
            return JSONObject(web.lastEvaluatedJavascript.removePrefix("nativeGoogleSignInSuccess(").removeSuffix(");"))
                .also { assertFalse(it.getBoolean("isSuccess")) }.getInt("code")
        }
        // A status code in the result is passed on unchanged; no data gives 12501 and data without
        // a token gives -1.
        signIn(); answer(Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7))
        assertEquals(7, code())
        signIn(); answer(null)
        assertEquals(12501, code())
        signIn(); answer(Intent())
        assertEquals(-1, code())
        // Listener kind 3 failing gives -2. Kind 4 gives -3 for a result without a token and -4
        // for a failure.
        signIn(); DispatchHelper(3).onComplete(Task.forException(IllegalStateException("down")))
        assertEquals(-2, code())
        signIn(); DispatchHelper(4).onComplete(Task.forResult<Any?>(GetTokenResult(null)))
        assertEquals(-3, code())
        signIn(); DispatchHelper(4).onComplete(Task.forException(IllegalStateException("down")))
        assertEquals(-4, code())
    }

    @Test
    fun pushTokenIsStored() {
        // Launching alone stores a non-empty firebaseToken.
        launch()
        assertTrue(prefs.getString("firebaseToken", "")!!.isNotEmpty())
    }

    @Test
    fun installAndWakeUpDataAreStoredAndAChannelIsKeptOnceSet() {
        // Kind 16 install data stores the currency, channel and fbc values.
        MultiRoleHelper(16).onResult(OpData("""{"currency_code":"USD","channel_id":"5","_fbc":"fb.1","openInstallOtherJson":"{}"}"""))
        assertEquals("USD", prefs.getString("currency_code", null))
        assertEquals("5", prefs.getString("channelId", null))
        assertEquals("fb.1", prefs.getString("k1_fbc", null))
        // A deep link stores its promotion code, but its channel_id does not replace the channel
        // already set.
        Robolectric.buildActivity(WebViewActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("k1://open?channel_id=9&promotion_code=P9"))).setup()
        assertEquals("P9", prefs.getString("promotion_code", null))
        assertEquals("5", prefs.getString("channelId", null))
        // Unparseable data for either kind leaves the stored values as they were.
        MultiRoleHelper(16).onResult(OpData("not json"))
        MultiRoleHelper(0).onResult(OpData("not json"))
        assertEquals("USD", prefs.getString("currency_code", null))
    }

    @Test
    fun unknownHandlersAndBadArgumentsAnswerAnEmptyObject() {
        // Unknown names, non-JSON arguments and wrong argument types all answer "{}".
        assertEquals("{}", call("noSuchHandler"))
        assertEquals("{}", call("getToken", "not json"))
        assertEquals("{}", call("saveAccount", "[1]"))
    }
}
