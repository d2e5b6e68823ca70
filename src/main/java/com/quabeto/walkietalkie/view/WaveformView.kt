/*
 * Draws a message's waveform as rounded bars centred vertically, one per sample and coloured by
 * sender and playback progress. bind stores the wave, the progress and two colours, then
 * invalidates. onDraw reads only that stored state.
 */
package com.quabeto.walkietalkie.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.quabeto.walkietalkie.chat.ChatMsg
import kotlin.math.max

class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var wave: FloatArray = FloatArray(0)
    private var progress = -1f              // 播放进度 0..1；<0 为未播放
    private var baseColor = 0xFF1565C0.toInt()
    private var activeColor = 0xFF1565C0.toInt()

    fun bind(msg: ChatMsg?, playing: Boolean, prog: Float) {
        val mine = msg?.isSelf == true
        wave = msg?.wave ?: FloatArray(0)
        progress = if (playing) prog else -1f
        baseColor = if (mine) 0xFFC62828.toInt() else 0xFF1565C0.toInt()
        activeColor = if (mine) 0xFFE24B4A.toInt() else 0xFF378ADD.toInt()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
    
        // With no wave data, a fixed ten-value placeholder shape is drawn instead.
        val data = if (wave.isEmpty()) floatArrayOf(0.15f, 0.3f, 0.5f, 0.35f, 0.22f, 0.4f, 0.6f, 0.45f, 0.28f, 0.18f) else wave
        val count = data.size
        val slot = w.toFloat() / count
        val barW = max(1f, slot * 0.6f)
        val mid = h / 2f
        val maxAmp = h * 0.46f
        // For example, 40 bars at progress 0.25 give playedCount 10. A value of -1 means not
        // playing.
        val playedCount = if (progress >= 0) (count * progress).toInt() else -1

        for (i in 0 until count) {
            // Amplitude is clamped to 0..1 and scaled to at most 92% of the height.
            val amp = (data[i].coerceIn(0f, 1f)) * maxAmp * 2f
            val bh = max(2f, amp)
            val left = i * slot + (slot - barW) / 2f
            val top = mid - bh / 2f
            // Bars after playedCount take activeColor, and the rest take baseColor. When not
            // playing, all bars use baseColor.
            paint.color = if (playedCount >= 0 && i > playedCount) activeColor else baseColor
            canvas.drawRoundRect(left, top, left + barW, top + bh, barW / 2f, barW / 2f, paint)
        }
    }
}
