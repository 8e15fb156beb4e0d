package com.bumptech.glide

import android.app.Activity
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import io.sentry.hints.MultiRoleHelper

/** Process-wide state: the WebView kept for later and the advertising id. */
object AppState {
    @JvmField var webView: WebView? = null
    @JvmField var adId: String = ""

    /** Starts attribution for the page's app token and channel; the attribution id is stored as "adjust_id". */
    @JvmStatic
    fun startAttribution(activity: Activity, appToken: String, channelId: String) {
        Adjust.initSdk(AdjustConfig(activity, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION))
        Adjust.addGlobalCallbackParameter("channel_id", channelId)
        Adjust.getGoogleAdId(activity, MultiRoleHelper(0))
        Adjust.getAdid { adid -> CommonUtils.saveString("adjust_id", adid) }
    }
}
