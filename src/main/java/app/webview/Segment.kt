package app.webview

import android.util.Log

/** Posted on the UI thread with a download's fraction done (0 to 1); it reports that fraction. */
class Segment(@JvmField val progress: Float) : Runnable {
    override fun run() {
        Log.d("Download", "progress ${(progress * 100).toInt()}%")
    }
}
