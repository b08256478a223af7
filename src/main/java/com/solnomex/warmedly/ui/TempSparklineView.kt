/*
 * Draws the temperature history as one line, oldest sample on the left, scaled between the lowest
 * and highest reading (at least half a degree apart).
 */
package com.solnomex.warmedly.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class TempSparklineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D9662B")
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }
    private var history: List<Float> = emptyList()

    /**
     * Keeps the caller's list object as it is and asks for a redraw.
     */
    fun setHistory(history: List<Float>) {
        this.history = history
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // At least two samples are needed, since each x divides by size - 1; one sample would
        // divide by zero.
        if (history.size < 2) return
        val min = history.min()
        // The 0.5 floor keeps the divisor above zero when every reading is equal, and a flat
        // history then sits on the bottom edge. For example, readings 30.0 and 30.2 get a span of
        // 0.5, so 30.2 is drawn 0.4 of the height above the lowest point.
        val span = (history.max() - min).coerceAtLeast(0.5f)
        // Insets the drawing by one stroke width on each side so the line's thickness is not cut
        // off at the view's edges.
        val inset = linePaint.strokeWidth
        val w = width - 2 * inset
        val h = height - 2 * inset
        val path = Path()
        history.forEachIndexed { i, temp ->
            val x = inset + w * i / (history.size - 1)
            // The y axis is flipped: the lowest reading lands at the bottom inset, and the highest
            // lands at the top when the span is not floored.
            val y = inset + h * (1f - (temp - min) / span)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)
    }
}
