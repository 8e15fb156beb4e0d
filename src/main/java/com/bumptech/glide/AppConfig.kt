package com.bumptech.glide

import android.content.Context
import android.content.pm.PackageManager

object AppConfig {
    /** Analytics on; BrowserApplication sets it when the app starts. */
    @JvmField var analyticsEnabled = false

    /** The channel the package carries in its "channel" meta-data, or null. */
    @JvmStatic
    fun getChannel(context: Context): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("channel")
}
