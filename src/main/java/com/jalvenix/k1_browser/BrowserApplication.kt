package com.jalvenix.k1_browser

import android.app.Application
import android.preference.PreferenceManager
import com.bumptech.glide.CommonUtils
import com.bumptech.glide.AppConfig

/** Opens the app's stored settings before any activity reads them and turns analytics on. */
class BrowserApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CommonUtils.preferences = PreferenceManager.getDefaultSharedPreferences(this)
        AppConfig.analyticsEnabled = true
    }
}
