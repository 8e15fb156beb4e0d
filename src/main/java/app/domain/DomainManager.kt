/*
 * Holds the process-wide host state for API, config and H5 endpoints, plus the blocking HTTP
 * probes that DomainInitTask uses to choose among them. The lists and lastUsedDomain are volatile
 * fields written by the background task, and preferences keep copies of them across launches. init
 * must receive a ConfigHandler before start, or start returns without doing anything. start
 * launches the task only if it flips running from false to true. Setting stopped makes
 * fetchConfig, isServerAlive and firstReachableDomain return early; isDomainReachable does not
 * check it.
 */
package app.domain

import android.os.Handler
import android.os.Looper
import app.webview.ConfigHandler
import com.bumptech.glide.CommonUtils
import domain.ApiModel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object DomainManager {
    val DEFAULT_H5_DOMAINS = listOf(
        "https://h5-one.example",
        "https://h5-two.example",
        "https://h5-three.example"
    )
    @Volatile var h5Domains: List<String> = DEFAULT_H5_DOMAINS
    val DEFAULT_API_DOMAINS = listOf(
        "https://cfg-one.example",
        "https://cfg-two.example",
        "https://cfg-three.example",
        "https://cfg-four.example",
        "https://cfg-five.example",
        "https://cfg-six.example"
    )
    /**
     * Starts empty; DomainInitTask fills it from preferences or a built-in fallback before any
     * probe.
     */
    @Volatile var apiDomains: List<String> = emptyList()
    @Volatile var configDomains: List<String> = DEFAULT_API_DOMAINS
    @Volatile var lastUsedDomain = "https://api.backend.example/api"
    /**
     * Once true, config fetches return null and alive checks return false without touching the
     * network.
     */
    val stopped = AtomicBoolean(false)
    val running = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by init and read by start; it stays null until init runs.
     */
    private var configHandler: ConfigHandler? = null

    fun init(handler: ConfigHandler) {
        configHandler = handler
    }

    /**
     * Runs DomainInitTask once per process, off the main thread, with the handler given to init.
     */
    fun start() {
        val handler = configHandler ?: return
        if (running.compareAndSet(false, true)) {
            RequestDispatcher.executor.execute(DomainInitTask(handler))
        }
    }

    /**
     * Keeps the stored H5 host if it answers a HEAD with 2xx. Otherwise it tries h5Domains, then a
     * freshly fetched H5 list from the config hosts, and finally the first built-in H5 host. Each
     * step makes blocking requests, so this must not run on the main thread.
     */
    fun selectH5Domain() {
        val localH5Domain = CommonUtils.preferences?.getString("local_h5_domain", null) ?: DEFAULT_H5_DOMAINS.first()
        if (localH5Domain.isEmpty() || !isDomainReachable(localH5Domain)) {
            val reachable = h5Domains.find { isDomainReachable(it) }
            if (reachable != null) {
                CommonUtils.saveString("local_h5_domain", reachable)
            } else {
                if (configDomains.isEmpty()) {
                    val localConfig = CommonUtils.preferences?.getString("localConfigKey", null)?.let { list: String ->
                        parseDomainList(list)
                    }
                    configDomains = if (localConfig.isNullOrEmpty()) DEFAULT_API_DOMAINS else localConfig
                }
                // Shuffled config hosts are fetched lazily until one yields a non-empty H5 list;
                // takeWhile ends the sequence as soon as stopped is set.
                val freshH5Domains = configDomains.shuffled().asSequence()
                    .takeWhile { !stopped.get() }
                    .firstNotNullOfOrNull { domain ->
                        fetchConfig(domain)?.h5Domain?.mapNotNull { it.url?.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
                    }
                    ?: emptyList()
                if (freshH5Domains.isNotEmpty()) {
                    h5Domains = freshH5Domains
                    CommonUtils.preferences?.edit()?.putString("local_h5_list", org.json.JSONArray(freshH5Domains).toString())?.apply()
                    val newReachable = freshH5Domains.find { isDomainReachable(it) }
                    // If none of the fresh hosts answers, the first one is stored anyway.
                    val selectedDomain = newReachable ?: freshH5Domains.first()
                    CommonUtils.saveString("local_h5_domain", selectedDomain)
                } else {
                    val firstDefault = DEFAULT_H5_DOMAINS.first()
                    CommonUtils.saveString("local_h5_domain", firstDefault)
                }
            }
        }
    }

    fun getH5Domain(): String = CommonUtils.preferences?.getString("local_h5_domain", null) ?: DEFAULT_H5_DOMAINS.first()

    fun saveLastUsedDomain(domain: String) {
        // Takes the same lock as the config refresh in DomainInitTask, so the stored key and the
        // field change together with respect to it.
        synchronized(this) {
            CommonUtils.preferences?.edit()?.putString("lastUseDomainKey", domain)?.apply()
            lastUsedDomain = domain
        }
    }

    fun fetchConfig(domain: String): ApiModel? {
        if (stopped.get()) return null
        return try {
            // The time query parameter differs on each call, which keeps HTTP caches from serving
            // an old config.
            val url = URL("$domain/1.json?time=${System.currentTimeMillis()}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            try {
                // Any non-200 status, network error or parse exception gives null, and the finally
                // block disconnects once the connection is open.
                if (conn.responseCode == 200) {
                    val reader = InputStreamReader(conn.inputStream, Charsets.UTF_8)
                    CommonUtils.parseDomains(BufferedReader(reader, 8192).use { it.readText() })
                } else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun isServerAlive(domain: String): Boolean {
        if (stopped.get()) return false
        return try {
            val url = URL("$domain/v1/app/checkUpdate")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            // Alive means exactly status 200 from the checkUpdate path; any other code, including
            // other 2xx codes, counts as not alive.
            try { conn.responseCode == 200 } finally { conn.disconnect() }
        } catch (_: Exception) {
            false
        }
    }

    fun isDomainReachable(domain: String): Boolean {
        return try {
            val url = URL(domain)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // HEAD avoids downloading the page body, and any 2xx status counts, unlike
            // isServerAlive.
            conn.requestMethod = "HEAD"
            val code = try { conn.responseCode } finally { conn.disconnect() }
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Probes run one after another, each allowed up to 3 s to connect plus 3 s to read. Example:
     * three hosts that all time out can take around eighteen seconds before null is returned.
     */
    fun firstReachableDomain(domains: List<String>): String? {
        return domains.firstOrNull { domain ->
            if (stopped.get()) return@firstOrNull false
            isServerAlive(domain)
        }
    }

    fun parseDomainList(jsonStr: String): List<String> {
        return try {
            val arr = org.json.JSONArray(jsonStr)
            // Malformed JSON yields an empty list, which callers treat the same as a missing
            // value.
            List(arr.length()) { arr.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
