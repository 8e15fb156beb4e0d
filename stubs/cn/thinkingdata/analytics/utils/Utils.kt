// Stand-in for ThinkingData's upload utilities: the DNS cache (a: server URL -> resolved h of ip a
// and host b; b() resolves the given URLs), the host-name verifier for IP URLs (j_2) and the upload
// error (o_2).
package cn.thinkingdata.analytics.utils

import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class h(@JvmField val a: String?, @JvmField val b: String?)

class DNSServiceManager {
    @JvmField val a: MutableMap<String, Any?> = ConcurrentHashMap()

    fun b(urls: List<String>, callback: Runnable?) {
        for (url in urls) {
            try {
                val host = URL(url).host
                a[url] = h(InetAddress.getByName(host).hostAddress, host)
            } catch (e: Exception) {
                // an unresolvable URL stays out of the cache
            }
        }
        callback?.run()
    }
}

/** Checks the certificate against the original host name while the URL names an IP address. */
class j_2(private val host: String) : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
}

class o_2(message: String) : Exception(message)
