// Stand-in for the Glide image loader (its classes and AAR dependencies clash with the stand-ins
// for androidx.activity and androidx.viewpager that the app needs). It really loads: the image is
// downloaded and decoded off the main thread, center-cropped to the override size, and set on the
// view on the main thread; the newest request for a view wins, and a failed load leaves the view as
// it was.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.net.URL
import java.util.WeakHashMap
import kotlin.concurrent.thread

class Glide private constructor() {
    fun load(url: String) = RequestBuilder(url)

    companion object {
        private val INSTANCE = Glide()
        private val latest = WeakHashMap<ImageView, RequestBuilder>()

        @JvmStatic
        fun with(context: Context) = INSTANCE
    }

    class RequestBuilder(private val url: String) {
        private var crop = false
        private var width = 0
        private var height = 0
        private val options = BitmapFactory.Options()

        fun transform(transformation: CenterCrop) = apply { crop = true }

        fun override(width: Int, height: Int) = apply {
            this.width = width
            this.height = height
        }

        fun format(format: DecodeFormat) = apply {
            options.inPreferredConfig = if (format == DecodeFormat.PREFER_RGB_565) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        }

        fun into(view: ImageView) {
            latest[view] = this
            val main = Handler(Looper.getMainLooper())
            thread(isDaemon = true) {
                try {
                    val decoded = URL(url).openStream().use { BitmapFactory.decodeStream(it, null, options) }
                        ?: throw IllegalArgumentException("not an image")
                    val bitmap = if (crop && width > 0 && height > 0) ThumbnailUtils.extractThumbnail(decoded, width, height) else decoded
                    main.post { if (latest[view] === this) view.setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    Log.w("Glide", "Load failed for $url", e)
                }
            }
        }
    }
}
