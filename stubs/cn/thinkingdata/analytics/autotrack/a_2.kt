// Stand-in for ThinkingData's crash processor: tracks the crash file's text as an app crash on each
// SDK instance it is run on.
package cn.thinkingdata.analytics.autotrack

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import java.io.File
import org.json.JSONObject

class a_2(private val name: String, private val file: File, private val kind: Int) {
    fun process(sdk: ThinkingAnalyticsSDK) = sdk.track(
        "ta_app_crash",
        JSONObject().put("#app_crashed_reason", file.readText()).put("#crash_file", name)
    )
}
