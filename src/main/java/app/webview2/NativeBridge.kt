/*
 * Connects a page in a WebView to native actions, and lets native code call page JavaScript. The
 * page calls callHandler with a handler name and a JSON array of arguments. The method dispatches
 * on the name to start intents, read or write the values in CommonUtils.preferences, or change the
 * activity, and returns a string to the page. Some work is handed to WebCommandTask, WebViewAction
 * or ConfigHandlerTask objects, each built with a small integer code, and posted to the WebView or
 * run on the UI thread. callJs turns a map into the JSON argument of a named page function, and
 * directorySize in the companion object supplies the number for the cache-size report.
 */
package app.webview2

import app.webview.ConfigHandler
import dialog.CancelDialog
import tasks.ConfigHandlerTask
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.bumptech.glide.AppConfig
import com.bumptech.glide.CommonUtils
import com.bumptech.glide.AppState
import com.jalvenix.k1_browser.WebViewActivity
import io.sentry.android.core.L_2
import java.io.File
import java.util.NoSuchElementException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the hosting activity and its WebView: intents, toasts and orientation changes go through
 * the activity, and queued tasks are posted to the WebView.
 */
class NativeBridge(@JvmField val activity: WebViewActivity, @JvmField val webView: WebView) {
    var refreshDialog: CancelDialog? = null
    /**
     * Set from outside the class; while it is null, the webLoadingComplete handler does nothing.
     */
    @JvmField var pageListener: ConfigHandler? = null

    /**
     * Builds a call such as onResult({"ok":true}) from callJs("onResult", mapOf("ok" to true)) and
     * posts it to the WebView's thread with code 3 rather than running it directly.
     */
    fun callJs(functionName: String, m: Map<String, Any?>) {
        val json = JSONObject(m)
        val script = "$functionName($json);"
        webView.post(WebCommandTask(this, script, 3))
    }

    /**
     * Runs on a thread that the WebView provides for JavaScript calls, not the UI thread, so
     * several handlers post or runOnUiThread their work instead of touching the view here.
     */
    @JavascriptInterface
    fun callHandler(handlerName: String, argsJson: String): String {
        Log.d("NativeBridge", "callHandler: $handlerName")
        // handlers that give no value of their own answer "true"
        var result = "true"
        // Any exception not caught inside a branch, including malformed argsJson, is logged and
        // answered with "{}".
        try {
            val jsonArray = JSONArray(argsJson)
            when (handlerName) {
                "launchUrl" -> {
                    // Any failure in this branch, including a missing or non-object first
                    // argument, ends in the toast and not in the outer "{}" reply.
                    try {
                        if (jsonArray.length() > 0) {
                            val obj = jsonArray.getJSONObject(0)
                            val url = obj.optString("url")
                            // A missing recharge_channel_type reads as 0, so neither rewrite below
                            // applies and the URL is opened as given.
                            val type = obj.optInt("recharge_channel_type")
                            if (url != null && url.isNotEmpty()) {
                                var finalUrl = url
                                // Only URLs beginning with intent: are rewritten: code 8 switches
                                // the scheme to another fixed app scheme and code 9 switches it to
                                // https.
                                if (finalUrl.startsWith("intent:")) {
                                    if (type == 8) {
                                        finalUrl = finalUrl.replace("intent:", "jazzcash:")
                                    } else if (type == 9) {
                                        finalUrl = finalUrl.replace("intent:", "https:")
                                    }
                                }
                                try {
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
                                } catch (e: Exception) {
                                    // For code 8 a failed launch falls back to a fixed store
                                    // listing page, and a failure there is only printed. Any other
                                    // code rethrows so that the outer catch shows the toast.
                                    if (type == 8) {
                                        try {
                                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?hl=en_US&id=com.techlogix.mobilinkcustomer")))
                                        } catch (e2: Exception) {
                                            e2.printStackTrace()
                                        }
                                    } else throw e
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Toast.makeText(activity, unnamed.StringsHelper.getString("no_browser_detected"), Toast.LENGTH_SHORT).show()
                    }
                }
                "nativeEnterGame" -> {
                    // optJSONObject gives null for a missing or non-object argument, and then
                    // nothing is posted.
                    val obj = jsonArray.optJSONObject(0)
                    if (obj != null) {
                        val url = obj.optString("url")
                        // optString returns an empty string for a missing key, so the isNotEmpty
                        // test is what skips a call without a URL.
                        if (url != null && url.isNotEmpty()) {
                            webView.post(WebCommandTask(this, url, 0))
                        }
                    }
                }
                "nativeReload" -> {
                    val obj = jsonArray.optJSONObject(0)
                    if (obj != null) {
                        val url = obj.optString("url")
                        if (url != null && url.isNotEmpty()) {
                            // A URL is posted with code 1; without one, WebViewAction code 0 is
                            // posted. A missing argument object posts neither.
                            webView.post(WebCommandTask(this, url, 1))
                        } else {
                            webView.post(WebViewAction(this, 0))
                        }
                    }
                }
                "nativeSharing" -> {
                    // The first argument is read as a plain string, not as an object, and an empty
                    // value shows no share sheet.
                    val url = jsonArray.optString(0)
                    if (url.isNotEmpty()) {
                         val shareIntent = Intent()
                         shareIntent.action = Intent.ACTION_SEND
                         shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                         shareIntent.type = "text/plain"
                         val chooser = Intent.createChooser(shareIntent, "Share")
                         activity.startActivity(chooser)
                    }
                }
                "nativeSaveImg" -> {
                    val url = jsonArray.optString(0)
                    // The task is started on a new background thread, not posted to the WebView
                    // like the other WebCommandTask uses.
                    val task = WebCommandTask(url, this)
                    Thread(task).start()
                }
                // nativeSms
                "nativeSms" -> {
                    val jsonArray = JSONArray(argsJson)
                    if (jsonArray.length() > 0) {
                        val jsonObject = jsonArray.getJSONObject(0)
                        val phone = jsonObject.optString("phone")
                        val message = jsonObject.optString("message")
                        // The phone number is put into an smsto: URI and the message goes in the
                        // sms_body extra.
                        val uri = Uri.parse("smsto:$phone")
                        val i = Intent(Intent.ACTION_SENDTO, uri)
                        i.putExtra("sms_body", message)
                        try {
                            activity.startActivity(i)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Fallback
                             Toast.makeText(activity, "No text messaging app found", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                // getAdId
                "getAdId" -> {
                     // Returns the stored id, which may be empty. When it is empty, attribution is
                     // started with the page's appToken and the stored channelId (default "0"),
                     // and this call still answers "". A later call reads whatever id has been
                     // stored by then.
                     var adjustId = CommonUtils.preferences?.getString("adjust_id", null) ?: ""
                     if (adjustId.isEmpty()) {
                         val obj = jsonArray.optJSONObject(0)
                         if (obj != null) {
                             val appToken = obj.optString("appToken")
                             val cid = CommonUtils.preferences?.getString("channelId", null) ?: "0"
                             AppState.startAttribution(activity, appToken, cid)
                         }
                     }
                     return JSONObject.quote(adjustId)
                }

                "getToken" -> {
                    val token = CommonUtils.preferences?.getString("token", null) ?: ""
                    result = JSONObject.quote(token)
                }
                "updateToken" -> {
                    // Stores the first argument as it is; a missing argument stores an empty
                    // string.
                    val token = jsonArray.optString(0)
                    CommonUtils.preferences?.edit()?.putString("token", token)?.apply()
                }
                "getLanguage" -> {
                    // Defaults to "ur" when no language has been stored.
                    val lang = CommonUtils.preferences?.getString("language", null) ?: "ur"
                    result = JSONObject.quote(lang)
                }
                "languageChange" -> {
                    if (jsonArray.length() > 0) {
                        val obj = jsonArray.getJSONObject(0)
                        val lang = obj.optString("language")
                        CommonUtils.preferences?.edit()?.putString("language", lang)?.apply()
                    }
                }
                "readClipboard" -> {
                     // Answers the first clip item's text as a quoted JSON string. With no clip,
                     // no items or no text, the branch falls through to the default "true".
                     val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager 
                     val clip = clipboard.primaryClip
                     if (clip != null && clip.itemCount > 0) {
                         val item = clip.getItemAt(0)
                         val text = item.text
                         if (text != null) {
                             return JSONObject.quote(text.toString())
                         }
                     }
                }
                "autoLandscape" -> {
                     // A true first argument allows either landscape direction by sensor; false,
                     // missing or non-boolean locks portrait.
                     val value = jsonArray.optBoolean(0, false)
                     activity.requestedOrientation = if (value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                 "saveAccount" -> {
                    val jsonArray = JSONArray(argsJson)
                    if (jsonArray.length() > 0) {
                         val jsonObject = jsonArray.getJSONObject(0)
                         val username = jsonObject.optString("username")
                         val password = jsonObject.optString("password")
                         // accountType defaults to 1, and areaCode and userId default to empty
                         // strings.
                         val accountType = jsonObject.optInt("accountType", 1)
                         val areaCode = jsonObject.optString("areaCode", "")
                         val userId = jsonObject.optString("userId", "")
                         val k1tksHash = jsonObject.optString("k1tks_hash")
                         
                         val map = mapOf(
                             "username" to username,
                             "password" to password,
                             "areaCode" to areaCode,
                             "userId" to userId
                         )
                         
                         CommonUtils.saveAccount(accountType, map)
                         // The stored user id is only replaced when a non-empty one is sent, so an
                         // earlier id stays with a new username otherwise.
                         if (userId.isNotEmpty()) {
                             CommonUtils.saveString("k1_account_userid", userId)
                         }
                         CommonUtils.saveString("k1_account_username", username)
                         CommonUtils.saveString("k1_account_hash", k1tksHash)
                    }
                }
                "deleteAccount" -> {
                    val jsonArray = JSONArray(argsJson)
                    if (jsonArray.length() > 0) {
                        val jsonObject = jsonArray.getJSONObject(0)
                        val username = jsonObject.optString("username")
                        CommonUtils.removeAccount(username)
                        
                        // Check if current account is deleted
                        val currentUsername = CommonUtils.preferences?.getString("k1_account_username", null)
                        // The current-account keys are cleared only when the deleted username
                        // matches the stored current one.
                        if (username == currentUsername) {
                             CommonUtils.saveString("k1_account_username", null)
                             CommonUtils.saveString("k1_account_userid", null)
                             CommonUtils.saveString("k1_account_hash", null)
                        }
                    }
                }
                "getAllDeviceInfo" -> {
                    val info = listOf(
                        "os" to "Android_APP",
                        "channelId" to (try {
                            (AppConfig.getChannel(activity) ?: "0").let {
                                // A channel of "0" or null from AppConfig falls back to the stored
                                // channelId, then to "0". An exception gives "0".
                                if (it == "0") CommonUtils.preferences?.getString("channelId", null) ?: "0" else it
                            }
                        } catch (e: Exception) { "0" }),
                        "appVersion" to (try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "unknown_version" } catch (e: Exception) { "unknown_version" }),
                        "deviceId" to (DeviceUtils.getDeviceId(activity)),
                        "deviceModel" to (Build.MODEL ?: "unknown_model"),
                        "deviceSystem" to ("Android " + (Build.VERSION.RELEASE ?: "unknown")),
                        "systemScreen" to DeviceUtils.getInsetsJson(activity),
                        "token" to (CommonUtils.preferences?.getString("token", null) ?: ""),
                        "promotionCode" to (CommonUtils.preferences?.getString("promotion_code", null) ?: ""),
                        "currencyCode" to (CommonUtils.preferences?.getString("currency_code", null) ?: "PKR"),
                        "firebaseToken" to (CommonUtils.preferences?.getString("firebaseToken", null) ?: ""),
                        "saveAccounts" to (CommonUtils.preferences?.getString("save_accounts", "[]")?.ifEmpty { "[]" } ?: "[]"),
                        "_fbc" to (CommonUtils.preferences?.getString("k1_fbc", null) ?: ""),
                        "_fbp" to (CommonUtils.preferences?.getString("k1_fbp", null) ?: ""),
                        "openInstallOtherJson" to (CommonUtils.preferences?.getString("openInstallOtherJson", null) ?: "{}")
                    )
                    val map = info.toMap()
                    // Only the key names are logged, not the values.
                    L_2.d("NativeBridge", "callHandler: " + map.keys)
                    return JSONObject(map).toString()
                }
                
                "clearCache" -> {
                     webView.post(WebViewAction(this, 3))
                }
                "getCacheSize" -> {
                    val cacheDir = activity.cacheDir
                    var size = 0L
                    // Only the webviewCache folder under the app cache dir is measured; if it is
                    // missing, the size stays 0 and reports "0.00KB".
                    val targetDir = File(cacheDir, "webviewCache")
                    if (targetDir.exists()) {
                         size = directorySize(targetDir)
                    }
                    // Below 1048576 bytes the size is shown in KB, otherwise in MB. For example,
                    // 524288 bytes gives 512.00KB and 3145728 gives 3.00MB. String.format uses the
                    // default locale, so the decimal separator follows the device.
                    val sizeStr = if (size < 1048576) {
                         String.format("%.2fKB", size.toDouble() / 1024.0)
                    } else {
                         String.format("%.2fMB", size.toDouble() / 1048576.0)
                    }
                    result = JSONObject.quote(sizeStr)
                }
                "webNeedRefresh" -> {
                    activity.runOnUiThread(WebViewAction(this, 1))
                }
                "webLoadingComplete" -> {
                    // Loading complete callback
                    if (pageListener != null) {
                        // pageListener is checked for null first, so the !! here only fails if the
                        // field is changed between the check and this line.
                        activity.runOnUiThread(ConfigHandlerTask(pageListener!!, 2)) 
                    }
                }
                "googleSignIn" -> {
                    activity.runOnUiThread(WebViewAction(this, 2))
                    // The page receives the literal "isAndroid" at once, while WebViewAction code
                    // 2 runs later on the UI thread.
                    result = "isAndroid"
                }
                 else -> {
                    // Unknown handler names answer "{}", the same reply as a failed handler.
                    result = "{}"
                }
            }
        } catch (e: Exception) {
            L_2.e("NativeBridge", "handler error", e)
            result = "{}"
        }
        return result
    }



    companion object {
        @JvmStatic
        fun directorySize(file: File): Long {
            val items = file.listFiles() ?: return 0
            var total = 0L
            for (i in items.indices) {
                try {
                    val it = items[i]
                    total += if (it.isDirectory) {
                        directorySize(it)
                    } else {
                        it.length()
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                    throw NoSuchElementException(e.message)
                }
            }
            return total
        }
    }
}
