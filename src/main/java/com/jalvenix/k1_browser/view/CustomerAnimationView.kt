/*
 * Draws a round head that fills the shorter side of the view, with two eyes on it. setFaceColor
 * changes only the eye paint and redraws. The view is made clickable so that click listeners
 * receive taps.
 */
package com.jalvenix.k1_browser.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The customer-service figure: a round head with two eyes in the face colour. */
class CustomerAnimationView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(33, 150, 243) }
    private val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        isClickable = true
    }

    fun setFaceColor(color: Int) {
        eyePaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // In a 200×100 view the radius is 50, so each eye has a radius of about 8.3 and sits about
        // 16.7 px either side of centre and 10 px above it.
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, headPaint)
        canvas.drawCircle(width / 2f - radius / 3, height / 2f - radius / 5, radius / 6, eyePaint)
        canvas.drawCircle(width / 2f + radius / 3, height / 2f - radius / 5, radius / 6, eyePaint)
    }
}
