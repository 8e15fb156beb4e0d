// Stand-in for Firebase's library-version extractors: target SDK (a), min SDK (b), device kind
// (c: "tv", "watch", "auto" or "") and installer package (d: "" when none is recorded).
package com.google.firebase

import android.content.Context
import android.content.pm.PackageManager

object FirebaseCommonRegistrar {
    @JvmStatic
    fun a(context: Context): String? = context.applicationInfo?.targetSdkVersion?.toString()

    @JvmStatic
    fun b(context: Context): String? = context.applicationInfo?.minSdkVersion?.toString()

    @JvmStatic
    fun c(context: Context): String? {
        val pm = context.packageManager
        return when {
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "tv"
            pm.hasSystemFeature(PackageManager.FEATURE_WATCH) -> "watch"
            pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> "auto"
            else -> ""
        }
    }

    @JvmStatic
    fun d(context: Context): String? = try {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
