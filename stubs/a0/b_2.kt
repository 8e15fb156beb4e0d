// Stand-in for Glide's bitmap pool: get (c), get dirty (f) and put (g).
package a0

import android.graphics.Bitmap

interface b_2 {
    fun c(width: Int, height: Int, config: Bitmap.Config): Bitmap
    fun f(width: Int, height: Int, config: Bitmap.Config): Bitmap
    fun g(bitmap: Bitmap)
}
