/*
 * Resolves which API, config and H5 hosts the app uses at launch, then hands off to the main
 * thread. The task has two states. State 0 runs off the main thread: it loads cached lists from
 * preferences and probes the last used API host, then the cached API list. Only if both fail does
 * it fetch config from the first config host that answers, refreshing and persisting all three
 * lists. It then settles the H5 host and posts a state-1 copy of itself to the main handler, which
 * posts UiTask and dispatches requests over DomainManager.apiDomains.
 */
package app.domain

import app.webview.ConfigHandler
import app.webview.UiTask
import com.bumptech.glide.CommonUtils
import org.json.JSONArray

/**
 * 快速连接线路方法
 */
class DomainInitTask private constructor(private val configHandler: ConfigHandler, private val state: Int) : Runnable {
    /**
     * Entry point used by DomainManager.start; state 0 makes blocking network calls, so this task
     * must run on a background thread.
     */
    constructor(configHandler: ConfigHandler) : this(configHandler, 0)

    /**
     * Builds the state-1 task that state 0 posts to the main handler once the hosts are resolved.
     */
    constructor(configHandler: ConfigHandler, selectedDomain: String?, resolvedDomain: String) : this(configHandler, 1)

    override fun run() {
        when (state) {
            0 -> {
                // A missing, unparseable or empty stored list all end up in the single built-in fallback, so
                // apiDomains is set even before any probe.
                DomainManager.apiDomains = (CommonUtils.preferences?.getString("localDomainKey", null)
                    ?.let { DomainManager.parseDomainList(it) } ?: emptyList())
                    .ifEmpty { listOf("https://api.backend.example/api") }

                // Config hosts fall back to DEFAULT_API_DOMAINS both when nothing is stored and
                // when the stored JSON gives an empty list, since parseDomainList returns empty on
                // malformed input.
                val localConfigDomains =
                    CommonUtils.preferences?.getString("localConfigKey", null)
                        ?.let { DomainManager.parseDomainList(it) } ?: DomainManager.DEFAULT_API_DOMAINS

                (localConfigDomains.ifEmpty { DomainManager.DEFAULT_API_DOMAINS }).let {
                    DomainManager.configDomains = it
                }

                // Only an absent key yields the built-in API host; when preferences are
                // unavailable the elvis supplies the same value.
                DomainManager.lastUsedDomain = CommonUtils.preferences?.getString("lastUseDomainKey", "https://api.backend.example/api") ?: "https://api.backend.example/api"

                val localH5Domains =
                    CommonUtils.preferences?.getString("local_h5_list", null)
                        ?.let { DomainManager.parseDomainList(it) } ?: DomainManager.DEFAULT_H5_DOMAINS

                (localH5Domains.ifEmpty() {
                    DomainManager.DEFAULT_H5_DOMAINS
                }).apply {
                    DomainManager.h5Domains = this
                }

                // An absent key defaults to the first built-in H5 host, so only an explicitly
                // stored empty string reaches the branch below, which replaces it with the first
                // known H5 host.
                val domainOrDefault =
                    CommonUtils.preferences?.getString("local_h5_domain", null)
                        ?: DomainManager.DEFAULT_H5_DOMAINS.first()

                if (domainOrDefault.isEmpty()) {
                    val fallbackH5: String = DomainManager.h5Domains.firstOrNull()
                        ?: DomainManager.DEFAULT_H5_DOMAINS.first()

                    CommonUtils.saveString("local_h5_domain", fallbackH5)
                }

                // The cheapest path comes first: one checkUpdate probe of the last used host.
                // Example: if lastUsedDomain answers 200, result is that host and no other host is
                // probed.
                val aliveLastUsedDomain =
                    if (DomainManager.apiDomains.isNotEmpty() && DomainManager.isServerAlive(
                            DomainManager.lastUsedDomain
                        )
                    ) DomainManager.lastUsedDomain else null

                // Otherwise the cached API list is probed in order and the first host answering
                // 200 wins; null means every probe failed or stopped was set.
                val result = if (aliveLastUsedDomain != null) aliveLastUsedDomain else if (DomainManager.apiDomains.isNotEmpty()) DomainManager.firstReachableDomain(
                    DomainManager.apiDomains
                ) else null

                var refreshedDomain: String? = null
                if (result != null) {
                    DomainManager.saveLastUsedDomain(result)

                } else {
                    if (DomainManager.configDomains.isNotEmpty()) {
                        // Config hosts are tried in random order. A host whose fetch returns null
                        // (network error, non-200 status or stopped) is skipped with continue.
                        outer@ for (it in DomainManager.configDomains.shuffled()) {
                            // Once stopped is set the loop ends without resolving a domain,
                            // leaving refreshedDomain null.
                            if (!DomainManager.stopped.get()) {
                                val model = DomainManager.fetchConfig(it) ?: continue
                                // Shared lists and their stored JSON are updated under the
                                // DomainManager lock, the same lock saveLastUsedDomain takes, so
                                // these writes do not interleave with it.
                                synchronized(DomainManager) {
                                    if (model.configDomain.isNotEmpty()) {
                                        DomainManager.configDomains = model.configDomain
                                        val configJson = JSONArray(model.configDomain).toString()
                                        CommonUtils.preferences?.edit()
                                                ?.putString("localConfigKey", configJson)?.apply()
                                    }
                                    // Entries with a null or blank url are dropped; an empty
                                    // result leaves the current API list and its stored copy
                                    // untouched.
                                    val apiList = model.apiDomain
                                        .mapNotNull { d ->
                                            d.url?.let {
                                                it.trim()
                                            }
                                        }
                                        .filter { it.isNotEmpty() }

                                    if (apiList.isNotEmpty()) {
                                        DomainManager.apiDomains = apiList
                                        val jsonArray =
                                            JSONArray(apiList).toString()
                                        CommonUtils.preferences?.edit()
                                            ?.putString("localDomainKey", jsonArray)?.apply()
                                    }
                                    val h5List = model.h5Domain
                                        .mapNotNull { d ->
                                            d.url?.let { it.trim() }
                                        }
                                        .filter { it.isNotEmpty() }

                                    // As with the API list, an empty H5 list keeps the current
                                    // one. When it is not empty, the first entry that answers a
                                    // HEAD with 2xx becomes the stored H5 host; if none answers,
                                    // the previously stored host stays.
                                    if (h5List.isNotEmpty()) {
                                        DomainManager.h5Domains = h5List
                                        CommonUtils.preferences?.edit()
                                            ?.putString("local_h5_list", JSONArray(h5List).toString())
                                            ?.apply()


                                        val d = DomainManager.h5Domains.find {
                                            it.isNotEmpty() && DomainManager.isDomainReachable(it)
                                        }

                                        if (d != null) {
                                            CommonUtils.preferences?.edit()
                                                ?.putString("local_h5_domain", d)?.apply()
                                        }
                                    }
                                }

                                // After the refresh, lastUsedDomain gets one more probe before the
                                // new API list is tried in order.
                                val aliveLastUsed =
                                    if (DomainManager.isServerAlive(DomainManager.lastUsedDomain)) DomainManager.lastUsedDomain else null

                                refreshedDomain =
                                    aliveLastUsed ?: DomainManager.firstReachableDomain(DomainManager.apiDomains)

                                if (refreshedDomain != null) {
                                    DomainManager.saveLastUsedDomain(refreshedDomain)
                                }
                                // Only the first config source that answers is used.
                                break@outer
                            } else break
                        }
                    }
                }

                // Worked case: if result and refreshedDomain are both null, the built-in API host
                // becomes lastUsedDomain, but it is not written to preferences because
                // saveLastUsedDomain is not called.
                val resolvedDomain = result ?: refreshedDomain ?: "https://api.backend.example/api"
                DomainManager.lastUsedDomain = resolvedDomain
                // The H5 host for the launch URL and the error check is settled here, off the main
                // thread, before the state-1 task runs.
                DomainManager.selectH5Domain()

                // The state-1 task is posted to the main looper, so the else branch below runs on
                // the UI thread.
                DomainManager.mainHandler.post(
                        DomainInitTask(this.configHandler, result ?: refreshedDomain, resolvedDomain))
            }
            else -> {
                val activity = this.configHandler.activity

                activity.runOnUiThread(UiTask(activity, 2))

                // A new ConfigHandler for the same activity is used as the callback for both the
                // request dispatch and the failure report.
                val callback = ConfigHandler(this.configHandler.activity)
                val domains = DomainManager.apiDomains

                if (domains.isEmpty()) {
                    // With no API hosts, FailureReporter is posted with 0 instead of a request
                    // being dispatched.
                    RequestDispatcher.mainHandler.post(FailureReporter(callback, 0))

                } else {
                    // tryDomain receives the API list, language and channel_id query parameters
                    // read from preferences with fixed fallbacks, the callback and 0.
                    RequestDispatcher.tryDomain(
                            domains,
                            LinkedHashMap<String, String>().apply {
                                this["language"] =
                                        CommonUtils.preferences?.getString("language", null) ?: "ur"
                                this["channel_id"] =
                                        CommonUtils.preferences?.getString("channelId", null) ?: "0"
                            }, callback, 0)
                }
            }
        }
    }
}
