package com.bumptech.glide

import android.content.Context
import android.content.pm.PackageManager
import kotlin.coroutines.CoroutineContext

object e_2 {
    /** Analytics on; BrowserApplication sets it when the app starts. */
    @JvmField var a = false

    /** The channel the package carries in its "channel" meta-data, or null. */
    @JvmStatic
    fun f(context: Context): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("channel")

    @JvmStatic
    fun m(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext = element + context
}
