/*
 * Drives two text banners: an idle-disconnect warning based on the last activity time and the
 * session state, and a battery optimization notice. seed and noteActivity set the activity time
 * and refresh the close banner. For time passing or a settings change to show up, callers must
 * call updateClose and updateBattery again.
 */
package com.quabeto.walkietalkie.ui

import android.content.Context
import android.view.View
import android.widget.TextView

import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.net.PttSession

import java.util.Calendar
import java.util.Locale

/**
 * 两条提示：
 * ① 长时间未说话将被断开（显示截止时间）。
 * ② KeepAlive：电池优化未设白名单。
 */
class TalkCloseBanner(
    private val ctx: Context,
    private val closeView: TextView?,
    private val batteryView: TextView?,
) {
    companion object {
        /**
         * Idle time until disconnect (48 h) and idle time before the warning appears (24 h).
         */
        const val LIFE_MS = 48L * 60 * 60 * 1000
        const val WARN_MS = 24L * 60 * 60 * 1000
    }

    /** 上次活动时刻（ms）。close 显示条件 = READY && 静默 ≥ WARN_MS(24h)。 */
    private var lastActivityMs: Long = 0

    /** 以截止时刻反推上次活动时刻；deadlineMs ≤ 0 时取当前时间。不存盘。 */
    fun seed(deadlineMs: Long) {
        // A deadline puts the last activity 48 h before it. For example, a deadline 30 h from now
        // means 18 h of silence, so the banner stays hidden for about 6 more hours.
        lastActivityMs = if (deadlineMs > 0) deadlineMs - LIFE_MS else System.currentTimeMillis()
        updateClose()
    }

    /** 发话 / 收流：重置静默计时。 */
    fun noteActivity() {
        lastActivityMs = System.currentTimeMillis()
        updateClose()
    }

    /** 非 READY 或静默不足 WARN_MS 时隐藏 close；否则显示断开截止时间。 */
    fun updateClose() {
        val tv = closeView ?: return
        // The banner shows only when the session is READY and silent for at least 24 h; a
        // lastActivityMs of 0 means it was never seeded and keeps the banner hidden.
        val show = PttSession.connState == PttSession.ConnState.READY &&
            lastActivityMs > 0 && System.currentTimeMillis() - lastActivityMs >= WARN_MS
        if (!show) {
            // Visibility is written only when it actually changes.
            if (tv.visibility != View.GONE) tv.visibility = View.GONE
            return
        }
        tv.text = ctx.getString(R.string.life_close_line1, fmtDeadline(lastActivityMs + LIFE_MS)) + "\n" +
            ctx.getString(R.string.life_close_line2)
        if (tv.visibility != View.VISIBLE) tv.visibility = View.VISIBLE
    }

    /** 电池优化未被忽略时显示提示，否则隐藏。 */
    fun updateBattery() {
        val tv = batteryView ?: return
        val show = !KeepAliveGuide.isIgnoringBattery(ctx)
        tv.visibility = if (show) View.VISIBLE else View.GONE
        if (show) tv.text = ctx.getString(R.string.ka_banner_text)
    }

    private fun fmtDeadline(ms: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // Calendar months are zero-based, hence the +1. Locale.US keeps the digits ASCII, giving
        // year/MM/dd/HH:mm with zero padding.
        return String.format(Locale.US, "%d/%02d/%02d/%02d:%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }
}
