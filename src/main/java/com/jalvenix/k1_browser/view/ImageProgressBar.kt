/*
 * Draws a background image stretched over the whole view, then a foreground image over the leading
 * share of the width that progress gives. Each setter replaces its state and calls invalidate so
 * that onDraw repaints. Progress starts at INITIAL_VALUE and changes only through setProgress.
 */
package com.jalvenix.k1_browser.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/** A progress bar drawn from two images: the background across, the foreground up to the progress (0 to 100). */
class ImageProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var background: Drawable? = null
    private var foreground: Drawable? = null
    var progress = INITIAL_VALUE
        private set

    fun setBackgroundImage(resId: Int) {
        background = context.getDrawable(resId)
        invalidate()
    }

    fun setProgressImage(resId: Int) {
        foreground = context.getDrawable(resId)
        invalidate()
    }

    fun setProgress(value: Float) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        progress = value.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        background?.setBounds(0, 0, width, height)
        background?.draw(canvas)
        // With a width of 300 and progress 40, the foreground spans 120 px.
        foreground?.setBounds(0, 0, (width * progress / 100f).toInt(), height)
        foreground?.draw(canvas)
    }

    companion object {
        const val INITIAL_VALUE = 0f
    }
}
