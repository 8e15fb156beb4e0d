package com.bumptech.glide

import app.webview.ConfigHandler
import java.io.File

object ListenerUtils {
    /** After the WebView cache is cleared, the app's own page cache (what getCacheSize counts) goes too. */
    @JvmStatic
    fun release(handler: ConfigHandler) {
        File(handler.activity.cacheDir, "webviewCache").deleteRecursively()
    }
}
