/*
 * A horizontal meter: the filled share is the heat progress, its colour the heat level (1 to 5),
 * faded while not heating.
 */
package com.solnomex.warmedly.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws a rounded track across the whole view, then a fill from the left edge to width times
 * progress. Both use a corner radius of half the height, so each end is a half circle; for
 * example, width 200 and progress 0.25 fill to x = 50.
 */
class HeatMeterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E3DDD2") }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0f

    /**
     * Progress is clamped to 0..1, and the 1-based level is clamped into the five-entry table.
     * Level 3 picks index 2, level 0 or below picks the first colour, and 6 or above picks the
     * last. The alpha is set after the colour because setting a colour replaces the paint's alpha,
     * so the reverse order would lose the fade.
     */
    fun setHeatState(progress: Float, level: Int, isHeating: Boolean) {
        this.progress = progress.coerceIn(0f, 1f)
        fillPaint.color = LEVEL_COLORS[(level - 1).coerceIn(0, LEVEL_COLORS.size - 1)]
        fillPaint.alpha = if (isHeating) 255 else 140
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, trackPaint)
        canvas.drawRoundRect(0f, 0f, width * progress, height.toFloat(), radius, radius, fillPaint)
    }

    private companion object {
        /**
         * Five colours, indexes 0 to 4, for heat levels 1 to 5.
         */
        val LEVEL_COLORS = intArrayOf(
            Color.parseColor("#7FA7B8"),
            Color.parseColor("#E6B04A"),
            Color.parseColor("#E58A2E"),
            Color.parseColor("#D9662B"),
            Color.parseColor("#C83B0E")
        )
    }
}
