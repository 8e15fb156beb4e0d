package com.jalvenix.k1_browser

import android.app.Application
import android.preference.PreferenceManager
import com.bumptech.glide.CommonUtils

/** Opens the app's stored settings before any activity reads them. */
class BrowserApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CommonUtils.preferences = PreferenceManager.getDefaultSharedPreferences(this)
    }
}
