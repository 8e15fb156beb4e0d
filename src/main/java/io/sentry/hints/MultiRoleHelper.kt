/*
 * Bundles several unrelated callback roles in one class, with the constructor's kind choosing the
 * branch in the methods that check it. The companion sends analytics JSON by HTTP POST. postData
 * asks resolveServerUrl for the target, which may swap the host for a cached address. In normal
 * mode it gzips and Base64-encodes the body. On a non-200 reply it retries once with DNS turned
 * off, and that change to the shared TDConfig lasts for later calls. The install and deep-link
 * callbacks parse a JSON payload and copy selected fields into the preferences held by
 * CommonUtils. Other members log profile-install results, create and recycle bitmaps, build a
 * per-priority schedule and supply digest helpers.
 */
package io.sentry.hints

import Z.C_2
import Z.H_2

import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.O_2
import androidx.lifecycle.S_2

import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import cn.thinkingdata.analytics.crash.CrashLogListener
import cn.thinkingdata.analytics.utils.o_2
import cn.thinkingdata.core.utils.Base64Coder
import cn.thinkingdata.core.utils.TDLog

import com.adjust.sdk.OnGoogleAdIdReadListener

import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.ResultCallBack
import io.sentry.android.core.L_2

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.zip.GZIPOutputStream

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

// One class serving several callback roles; `kind` selects which behaviour an instance uses.
class MultiRoleHelper(val kind: Int) : z0.b_2, S_2, M.e_2, ResultCallBack, OnGoogleAdIdReadListener, X.g_2, t0.a_2, a0.b_2, b0.a_2, CrashLogListener {
    private fun clearState() {
    }

    /**
     * Ignores cls and returns whatever K.d_2() gives, so the requested class has no effect on the
     * result.
     */
    override fun b(cls: Class<*>?): O_2 {
        return K.d_2()
    }

    override fun k() {}

    companion object {
        /**
         * Log tag for the URL and response-code messages that postData writes.
         */
        private const val TAG = "ThinkingAnalytics.HttpService"

        /**
         * Picks the live URL in normal mode and the debug URL otherwise. When DNS is enabled, it
         * looks up the cache entry keyed by that URL. If the entry's a (read as ip) and b (read as
         * host) are both non-empty, every occurrence of host in the URL is replaced by ip. For
         * example, a URL with host H and a cached ip P comes back with P in place of H.
         */
        @JvmStatic
        fun resolveServerUrl(tDConfig: TDConfig): String {
            var currentServerUrl = if (tDConfig.isNormal) {
                tDConfig.currentServerUrl
            } else {
                tDConfig.debugUrl
            }
            if (tDConfig.mEnableDNS) {
                val ip: String? = (tDConfig.mDnsServiceManager.a[currentServerUrl] as cn.thinkingdata.analytics.utils.h?)?.a
                if (!TextUtils.isEmpty(ip)) {
                    val host: String? = (tDConfig.mDnsServiceManager.a[currentServerUrl] as cn.thinkingdata.analytics.utils.h?)?.b
                    if (!TextUtils.isEmpty(host)) {
                        currentServerUrl = currentServerUrl.replace(host.toString(), ip.toString())
                    }
                } else {
                    // With DNS on but no cached ip, every configured server URL is handed to the
                    // manager's b, and this call still returns the unmodified URL.
                    tDConfig.mDnsServiceManager.b(tDConfig.allServerUrlList, null)
                }
            }
            return currentServerUrl
        }

        /**
         * Sends sJson to the resolved server and returns the body of a 200 reply. Line breaks are
         * lost, because lines are appended without separators. Throws InvalidParameterException
         * for null content or a failed compression. Throws o_2 for a non-200 reply once DNS is
         * off, and IOException from the connection itself.
         */
        @JvmStatic
        @Throws(o_2::class, IOException::class)
        fun postData(
            cfg: TDConfig,
            sJson: String?,
            extraHeaders: HashMap<String, String>
        ): String {
            var `in`: InputStream? = null
            var out: OutputStream? = null
            var bout: BufferedOutputStream? = null
            var reader: BufferedReader? = null
            var conn: HttpURLConnection? = null
            try {
                val isNormal = cfg.isNormal
                val serverUrl = resolveServerUrl(cfg)
                TDLog.i(TAG, "[ThinkingData] Info: post url: $serverUrl")
                val url = URL(serverUrl)
                conn = url.openConnection() as HttpURLConnection
                // The config's custom socket factory is applied only to HTTPS connections; plain
                // HTTP ignores it.
                if (cfg.sslSocketFactory != null && conn is HttpsURLConnection) {
                    conn.sslSocketFactory = cfg.sslSocketFactory
                }
                // The host name comes from the cache entry for the live URL (its b), falling back
                // to parsing that URL. A parse failure leaves hostName as it was. A null hostName
                // skips both steps below, while an empty one skips only the Host header.
                val urlStr = cfg.currentServerUrl
                var hostName: String? = (cfg.mDnsServiceManager.a[urlStr] as cn.thinkingdata.analytics.utils.h?)?.b
                if (TextUtils.isEmpty(hostName)) {
                    try {
                        hostName = URL(urlStr).host
                    } catch (e: Exception) {
                        // DO Nothing
                    }
                }
                // With DNS on, the URL may carry a cached address, so the verifier is built from
                // the original name and the Host header carries it too.
                if (cfg.mEnableDNS && hostName != null && conn is HttpsURLConnection) {
                    conn.hostnameVerifier = cn.thinkingdata.analytics.utils.j_2(hostName)
                }
                if (cfg.mEnableDNS && hostName != null && !hostName.isEmpty()) {
                    conn.setRequestProperty("Host", hostName)
                }
                // A null body is rejected here, after the connection object exists but before
                // anything is written; the finally block still disconnects it.
                var postContent = sJson ?: throw InvalidParameterException("Content is null")
                conn.connectTimeout = 15000
                conn.readTimeout = 20000
                conn.doOutput = true
                conn.requestMethod = "POST"
                // Debug mode sends the JSON unchanged as a form-encoded body with caching off.
                // Normal mode sends gzip-then-Base64 text, and a compression error is rethrown as
                // InvalidParameterException with the original message.
                if (!isNormal) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.useCaches = false
                    conn.setRequestProperty("charset", "utf-8")
                } else {
                    conn.setRequestProperty("Content-Type", "text/plain")
                    try {
                        postContent = gzipBase64(postContent)
                    } catch (e: Exception) {
                        throw InvalidParameterException(e.message)
                    }
                }
                // Extra headers are set after the built-in ones, so a key such as Content-Type
                // here replaces the value chosen above.
                for (pair in extraHeaders.entries) {
                    conn.setRequestProperty(pair.key, pair.value)
                }
                // The fixed length is the UTF-8 byte count, not the character count, and must
                // equal what is written below. For example, "é" is 1 character but 2 bytes, and
                // declaring 1 would make the write fail.
                conn.setFixedLengthStreamingMode(postContent.toByteArray(charset("UTF-8")).size)
                out = conn.outputStream
                bout = BufferedOutputStream(out)
                bout.write(postContent.toByteArray(charset("UTF-8")))
                bout.flush()
                // Streams are nulled after closing so the finally block does not close them a
                // second time.
                bout.close()
                bout = null
                out.close()
                out = null
                // Reading responseCode completes the request; only 200 counts as success.
                val responseCode = conn.responseCode
                TDLog.d(TAG, "ret_code:$responseCode")
                if (responseCode == 200) {
                    `in` = conn.inputStream
                    reader = BufferedReader(InputStreamReader(`in`))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    `in`.close()
                    reader.close()
                    `in` = null
                    reader = null
                    return sb.toString()
                } else if (cfg.mEnableDNS) {
                    cfg.mEnableDNS = false
                    return postData(cfg, sJson, extraHeaders)
                } else {
                    throw o_2(
                        "Service unavailable with response code: $responseCode"
                    )
                }
            } finally {
                // Cleanup runs on success and on every exception. Close errors are swallowed so
                // they cannot replace the exception already in flight, and the connection is
                // disconnected whenever it was opened.
                try {
                    bout?.close()
                } catch (e: IOException) {
                    // DO Nothing
                }
                try {
                    out?.close()
                } catch (e: IOException) {
                    // DO Nothing
                }
                try {
                    `in`?.close()
                } catch (e: IOException) {
                    // DO Nothing
                }
                try {
                    reader?.close()
                } catch (e: IOException) {
                    // DO Nothing
                }
                if (conn != null) {
                    conn.disconnect()
                }
            }
        }

        /**
         * Gzips the string's bytes and returns the Base64 text of the result. The buffer size is
         * only an initial capacity and grows if needed.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun gzipBase64(sJson: String): String {
            val bytesLength = sJson.toByteArray().size
            val bos = ByteArrayOutputStream(bytesLength)
            val gos: OutputStream = GZIPOutputStream(bos)
            gos.write(sJson.toByteArray())
            // Closing the gzip stream writes its trailer, so it must come before toByteArray or
            // the compressed data would be incomplete.
            gos.close()
            val compressed = bos.toByteArray()
            bos.close()
            return String(Base64Coder.encode(compressed))
        }
    }

    // Kind 16 receives install parameters; other kinds receive deep-link wakeup data.
    override fun onResult(result: Any?) {
        // Both branches cast result to OpData, so any other type throws ClassCastException. An
        // empty bindData is logged and nothing is stored. Kind 16's try also covers the writes, so
        // an error while storing is logged like a parse error, while the other branch guards only
        // the parse.
        when (kind) {
            16 -> {
                val data = result as OpData
                val bindData: String = data.bindData
                if (bindData.length == 0) {
                    L_2.r("OpenInstallHelper", "DeepLink callback data is empty")
                } else {
                    try {
                        val json = JSONObject(bindData)
                        if (json.has("currency_code")) {
                            val currencyCode = json.optString("currency_code")
                            // Each field is written only when its key is present; a null
                            // preferences object makes the ?. chain skip the write without error.
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("currency_code", currencyCode)?.apply()
                        }
                        if (json.has("promotion_code")) {
                            val promotionCode = json.optString("promotion_code")
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("promotion_code", promotionCode)?.apply()
                        }
                        if (json.has("channel_id")) {
                            val channelId = json.optString("channel_id")
                            val savedChannelId: String? = com.bumptech.glide.CommonUtils.preferences?.getString("channelId", null)
                            // channelId is stored only when none is saved or the saved one is "0".
                            // A saved null reads as "0" and is replaced, a saved "0" is replaced,
                            // and a saved "17" is kept, so the first real channel stays.
                            if ((savedChannelId ?: "0") == "0") {
                                com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("channelId", channelId)?.apply()
                            }
                        }
                        if (json.has("_fbc")) {
                            val fbc = json.optString("_fbc")
                            // The _fbc and _fbp values are stored under k1-prefixed keys, unlike
                            // the other fields, which keep their JSON names.
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("k1_fbc", fbc)?.apply()
                        }
                        if (json.has("_fbp")) {
                            val fbp = json.optString("_fbp")
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("k1_fbp", fbp)?.apply()
                        }
                        if (json.has("openInstallOtherJson")) {
                            val otherJson = json.optString("openInstallOtherJson")
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("openInstallOtherJson", otherJson)?.apply()
                        }
                        Log.d("OpenInstallHelper", "Install data=$bindData")
                    } catch (e: Exception) {
                        L_2.e("OpenInstallHelper", "Invalid JSON data: $bindData", e)
                    }
                }
            }

            else -> {
                // Stores the same fields under the same rules as kind 16, including keeping the
                // first real channelId; only the final log text differs.
                val data = result as OpData
                val bindData: String = data.bindData
                if (bindData.length == 0) {
                    L_2.r("OpenInstallHelper", "DeepLink callback data is empty")
                } else {
                    // As for kind 16, a malformed payload is logged and nothing is stored.
                    val json = try {
                        JSONObject(bindData)
                    } catch (e: Exception) {
                        L_2.e("OpenInstallHelper", "Invalid JSON data: $bindData", e)
                        return
                    }
                    if (json.has("currency_code")) {
                        val currencyCode = json.optString("currency_code")
                        com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("currency_code", currencyCode)?.apply()
                    }
                    if (json.has("promotion_code")) {
                        val promotionCode = json.optString("promotion_code")
                        com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("promotion_code", promotionCode)?.apply()
                    }
                    if (json.has("channel_id")) {
                        val channelId = json.optString("channel_id")
                        val savedChannelId: String? = com.bumptech.glide.CommonUtils.preferences?.getString("channelId", null)
                        if ((savedChannelId ?: "0") == "0") {
                            com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("channelId", channelId)?.apply()
                        }
                    }
                    if (json.has("_fbc")) {
                        val fbc = json.optString("_fbc")
                        com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("k1_fbc", fbc)?.apply()
                    }
                    if (json.has("_fbp")) {
                        val fbp = json.optString("_fbp")
                        com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("k1_fbp", fbp)?.apply()
                    }
                    if (json.has("openInstallOtherJson")) {
                        val otherJson = json.optString("openInstallOtherJson")
                        com.bumptech.glide.CommonUtils.preferences?.edit()?.putString("openInstallOtherJson", otherJson)?.apply()
                    }
                    Log.d("OpenInstallHelper", "DeepLink callback data=$bindData")
                }
            }
        }
    }

    /**
     * Only the log text depends on kind; a null error shows as null in the message.
     */
    override fun onError(error: OpError?) {
        when (kind) {
            16 -> L_2.d(
                "OpenInstallHelper",
                "getInstallParam error: ${error?.errorMsg}"
            )

            else -> L_2.d(
                "OpenInstallHelper",
                "DeepLink callback error: ${error?.errorMsg}"
            )
        }
    }

    /**
     * Kind 2 returns time since boot from SystemClock.elapsedRealtime, which changes to the wall
     * clock do not move. Kind 0 and every other kind return wall-clock time, so those branches
     * behave the same.
     */
    fun getCurrentTimeMillis(): Long {
        return when (kind) {
            0 -> System.currentTimeMillis()
            2 -> SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    override fun onGoogleAdIdRead(adId: String?) {
        // A null ID is stored as an empty string, and a present one is trimmed, e.g. " abc "
        // becomes "abc".
        val normalized: String = adId?.trim() ?: ""
        com.bumptech.glide.AppState.adId = normalized
    }

    override fun a(bytes: ByteArray?, value: Any?, messageDigest: MessageDigest?) {}

    /**
     * c and f both allocate a new bitmap of the requested size and config; neither reuses an
     * earlier one.
     */
    override fun c(
        width: Int,
        height: Int,
        config: Bitmap.Config
    ): Bitmap {
        return Bitmap.createBitmap(width, height, config)
    }

    override fun f(
        width: Int,
        height: Int,
        config: Bitmap.Config
    ): Bitmap {
        return Bitmap.createBitmap(width, height, config)
    }

    /**
     * Recycles the bitmap, so the caller must not draw or read it afterwards.
     */
    override fun g(bitmap: Bitmap) {
        bitmap.recycle()
    }

    override fun j(key: X.f_2, value: C0.f_2) {
    }

    override fun h(level: Int) {
    }

    /**
     * Returns null for every key, while j and h beside it do nothing.
     */
    override fun i(key: X.f_2): File? {
        return null
    }

    /**
     * Builds a new D0.b_2 on each call from a kind-3 instance, whose getCurrentTimeMillis takes
     * the wall-clock branch, and from a map of per-priority D0.c_2 entries.
     */
    override fun get(): Any {
        val clock = MultiRoleHelper(3)
        val configs: MutableMap<u0.d_2, D0.c_2> = HashMap()
        val flags: Set<D0.f_2> = Collections.emptySet()
        // DEFAULT and HIGHEST get no flags, with first values of 30000 and 1000 and a second value
        // of 86400000, one day in milliseconds.
        configs[u0.d_2.DEFAULT] = D0.c_2(30000L, 86400000L, flags)
        configs[u0.d_2.HIGHEST] = D0.c_2(1000L, 86400000L, flags)
        val idleFlags: Set<D0.f_2> = Collections.unmodifiableSet(
            HashSet(Arrays.asList(D0.f_2.DEVICE_IDLE))
        )
        // VERY_LOW uses one day for both values and carries DEVICE_IDLE in an unmodifiable set.
        configs[u0.d_2.VERY_LOW] = D0.c_2(86400000L, 86400000L, idleFlags)
        // Compares the count of configured keys with the count of u0.d_2 constants, so adding a
        // constant without an entry above makes get throw IllegalStateException.
        if (configs.keys.size < u0.d_2.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return D0.b_2(clock, configs)
    }

    /**
     * Kind 23 returns a new C_2. Any other kind wraps a fresh SHA-256 digest in b0.h and turns the
     * checked missing-algorithm error into a RuntimeException.
     */
    override fun n(): Any {
        return when (kind) {
            23 -> C_2()
            else -> try {
                b0.h(MessageDigest.getInstance("SHA-256"))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            }
        }
    }

    override fun onFile(file: File) {
        // The name from H_2.a, the file and 0 go into a new a_2 that is passed to
        // ThinkingAnalyticsSDK.allInstances.
        val nameWhenClosed: String = H_2.a(file)
        ThinkingAnalyticsSDK.allInstances(
            cn.thinkingdata.analytics.autotrack.a_2(
                nameWhenClosed,
                file,
                0
            )
        )
    }

    /**
     * Kind 6 ignores every result. Other kinds map the code to its label, and 9 or any unknown
     * code gives an empty message.
     */
    override fun e(code: Int, data: Serializable?) {
        if (kind != 6) {
            val msg = when (code) {
                1 -> "RESULT_INSTALL_SUCCESS"
                2 -> "RESULT_ALREADY_INSTALLED"
                3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                4 -> "RESULT_NOT_WRITABLE"
                5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                7 -> "RESULT_IO_EXCEPTION"
                8 -> "RESULT_PARSE_EXCEPTION"
                10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                else -> ""
            }
            // Codes 6, 7 and 8 are logged as errors with data as the cause, so data must be a
            // Throwable or null there or the cast throws ClassCastException. Other codes are
            // logged at debug level.
            if (code == 6 || code == 7 || code == 8) {
                L_2.e(
                    "ProfileInstaller",
                    msg,
                    data as Throwable?
                )
            } else {
                Log.d("ProfileInstaller", msg)
            }
        }
    }

    /**
     * Kind 6 stays silent here as it does in e; other kinds log the compressed-profile diagnostic.
     */
    override fun s() {
        when (kind) {
            6 -> {}
            else -> {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }
    }

    private fun notifyEvent(code: Int, arg: Serializable) {
    }
}
