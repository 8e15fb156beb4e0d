/*
 * Shared update state: a cached thread pool, a main-thread handler, and a reassignable domain list
 * that starts from DomainManager.apiDomains.
 */
package app.task

import android.os.Handler
import android.os.Looper
import app.domain.DomainManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object UpdateHolder {
    val executor: ExecutorService = Executors.newCachedThreadPool()
    val mainHandler = Handler(Looper.getMainLooper())

    var configList: List<String> = DomainManager.apiDomains
}
