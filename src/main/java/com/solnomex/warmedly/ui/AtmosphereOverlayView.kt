/*
 * Tints the stage with a warm wash: stronger as the heat level rises and while heating, redder in
 * Max mode.
 */
package com.solnomex.warmedly.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class AtmosphereOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var tint = Color.TRANSPARENT

    fun updateThermalVisuals(level: Float, active: Boolean, isMaxMode: Boolean) {
        val alpha = ((if (active) 90f else 40f) * level.coerceIn(0f, 1f)).toInt()
        tint = Color.argb(alpha, 255, if (isMaxMode) 70 else 140, 20)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(tint)
    }
}
