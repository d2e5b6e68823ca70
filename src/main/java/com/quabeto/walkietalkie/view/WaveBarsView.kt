/*
 * Draws five rounded vertical bars whose heights follow a level from 0 to 1. setLevel clamps the
 * value and redraws only when it changes, and onDraw sizes every bar from the view's current width
 * and height.
 */
package com.quabeto.walkietalkie.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * 5 根动态小竖条的电平指示。
 * setLevel(0f~1f)：随电平起伏，0 时保留最低高度。
 */
class WaveBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC62828.toInt()
        style = Paint.Style.FILL
    }

    private val bars = 5
    private val weights = floatArrayOf(0.5f, 0.85f, 1f, 0.85f, 0.5f)
    private var level = 0f

    fun setLevel(v: Float) {
        val nv = v.coerceIn(0f, 1f)
        if (nv != level) {
            level = nv
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val slot = width.toFloat() / bars
        val barW = slot * 0.42f
    
        val maxH = height.toFloat()
        for (i in 0 until bars) {
            // Height is (0.12 + 0.88·level·weight)·height, at least 4px: level 0 gives 12%, and
            // level 1 on the centre bar fills the height.
            val h = max(4f, (0.12f + 0.88f * level * weights[i]) * maxH)
            // Each bar is 42% of its slot and is centred in it.
            val left = i * slot + (slot - barW) / 2f
            val top = (maxH - h) / 2f
            canvas.drawRoundRect(left, top, left + barW, top + h, barW / 2f, barW / 2f, barPaint)
        }
    }
}
