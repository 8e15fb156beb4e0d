// Stand-in for the ThinkingData analytics SDK: one SDK instance that keeps the events tracked on
// it (and logs them), the static TDAnalytics front, and the upload config (TDConfig) with its DNS
// cache. Nothing is uploaded from here; MultiRoleHelper.postData does the upload.
package cn.thinkingdata.analytics

import android.util.Log
import cn.thinkingdata.analytics.autotrack.a_2
import cn.thinkingdata.analytics.utils.DNSServiceManager
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class ThinkingAnalyticsSDK {
    val events = mutableListOf<Pair<String, JSONObject?>>()

    fun track(event: String, properties: JSONObject?) {
        events.add(event to properties)
        Log.i("ThinkingAnalytics", "$event ${properties ?: ""}")
    }

    companion object {
        /** Runs the processor on every started instance. */
        @JvmStatic
        fun allInstances(processor: a_2) = processor.process(TDAnalytics.instance)
    }
}

object TDAnalytics {
    @JvmField val instance = ThinkingAnalyticsSDK()

    @JvmStatic
    fun track(event: String) = instance.track(event, null)
}

class TDConfig {
    var isNormal = true
    var currentServerUrl = ""
    var debugUrl = ""
    @JvmField var mEnableDNS = false
    @JvmField val mDnsServiceManager = DNSServiceManager()
    var allServerUrlList: List<String> = emptyList()
    var sslSocketFactory: SSLSocketFactory? = null
}
