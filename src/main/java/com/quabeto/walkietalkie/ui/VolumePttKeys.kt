/*
 * Turns volume-up presses into either a volume step or a push-to-talk hold, depending on whether
 * the key is released before a delayed check posted on the given handler runs. A first down event
 * marks the key down and highlights; if the key is still down after holdMs, the runnable switches
 * it to held and calls onPttDown. On release, a held key ends with onPttUp and a short press
 * raises the volume. Events pass through unconsumed while isActive returns false.
 */
package com.quabeto.walkietalkie.ui

import android.os.Handler
import android.view.KeyEvent

/**
 * 音量键 PTT：短按音量上键 → 调高音量；长按保持超过 [holdMs] → 按住说话。
 */
class VolumePttKeys(
    private val handler: Handler,
    private val isActive: () -> Boolean,
    private val onPttDown: () -> Unit,
    private val onPttUp: () -> Unit,
    private val onHighlight: (Boolean) -> Unit,
    private val raiseVolume: () -> Unit,
) {
    private val holdMs = 1000L
    private val keyDown = BooleanArray(2)
    private val held = BooleanArray(2)
    private val timers = arrayOfNulls<Runnable>(2)
    private var upIdx = 0

    /** 处理音量上键事件，返回是否已消费。 */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false
        if (!isActive()) return false
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeat down events are consumed but ignored, so only the first press starts
                // a timer.
                if (event.repeatCount == 0) {
                    keyDown[upIdx] = true
                    onHighlight(true)
                    val r = Runnable {
                        // If keyDown was cleared in the meantime, for example by clearKeyState,
                        // the timer does nothing.
                        if (keyDown[upIdx]) {
                            keyDown[upIdx] = false
                            held[upIdx] = true
                            onPttDown()
                        }
                    }
                    timers[upIdx] = r
                    handler.postDelayed(r, holdMs)
                }
                true
            }
            KeyEvent.ACTION_UP -> {
                // Read before the reset so the branch below can tell a PTT hold from a short press
                // or a press already cleared.
                val wasHeld = held[upIdx]
                val wasDown = keyDown[upIdx]
                keyDown[upIdx] = false
                timers[upIdx]?.let { handler.removeCallbacks(it) }
                timers[upIdx] = null
                onHighlight(false)
                when {
                    wasHeld -> {
                        held[upIdx] = false
                        onPttUp()
                    }
                    // If neither flag is set, for example after clearKeyState or dropHeld, the
                    // release only removes the highlight.
                    wasDown -> raiseVolume()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Cancels pending timers and forgets presses but leaves held untouched, so an active PTT
     * continues until releaseHeldWithPttUp or dropHeld.
     */
    fun clearKeyState() {
        keyDown[0] = false
        keyDown[1] = false
        timers[0]?.let { handler.removeCallbacks(it) }
        timers[1]?.let { handler.removeCallbacks(it) }
        timers[0] = null
        timers[1] = null
    }

    /**
     * Calls onPttUp once for each held slot and clears it, so a later key release does not call it
     * again.
     */
    fun releaseHeldWithPttUp() {
        if (held[0]) {
            held[0] = false
            onPttUp()
        }
        if (held[1]) {
            held[1] = false
            onPttUp()
        }
    }

    /**
     * Clears held without calling onPttUp, leaving whoever ended the transmission to handle it.
     */
    fun dropHeld() {
        held[0] = false
        held[1] = false
    }
}
