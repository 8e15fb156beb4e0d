/*
 * Builds the config URL for the domain at the given index and runs an HttpRequestTask on a cached
 * thread pool. That task calls back here with index + 1 on failure, so domains are tried in list
 * order.
 */
package app.domain

import android.os.Handler
import android.os.Looper
import app.webview.ConfigHandler
import app.webview.EntryFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object RequestDispatcher {
    val executor: ExecutorService = Executors.newCachedThreadPool()
    val mainHandler = Handler(Looper.getMainLooper())

    fun tryDomain(
        domains: List<String>,
        params: LinkedHashMap<String, String>,
        callback: ConfigHandler,
        index: Int,
    ) {
        // Reached once every domain has failed, or at once for an empty list.
        if (index >= domains.size) {
            mainHandler.post(FailureReporter(callback, 1))
            return
        }

        val domain = domains[index].trimEnd('/')
        val base = domain + "/v1/public/getGlobalConfV2"
        val url = if (params.isNotEmpty()) {
            val query = params.entries.joinToString("&", transform = EntryFormatter(1))
            "$base?$query"
        } else {
            base

        }

        executor.execute(HttpRequestTask(url, domain, index, callback, domains, params))
    }
}
