package com.bumptech.glide

import android.app.Activity
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import io.sentry.hints.MultiRoleHelper

/** Process-wide state: the WebView kept for later (e) and the advertising id (c). */
object i_2 {
    @JvmField var e: WebView? = null
    @JvmField var c: String = ""

    /** Starts attribution for the page's app token and channel; the attribution id is stored as "adjust_id". */
    @JvmStatic
    fun w(activity: Activity, appToken: String, channelId: String) {
        Adjust.initSdk(AdjustConfig(activity, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION))
        Adjust.addGlobalCallbackParameter("channel_id", channelId)
        Adjust.getGoogleAdId(activity, MultiRoleHelper(0))
        Adjust.getAdid { adid -> CommonUtils.saveString("adjust_id", adid) }
    }
}
