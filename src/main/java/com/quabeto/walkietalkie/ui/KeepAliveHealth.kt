/*
 * Shows a dialog with three status rows, each colored by its state: one for the foreground
 * service, one for sent heartbeats and one for received traffic. show builds the dialog and calls
 * render, which rebuilds the list from rows. rows reads counters and timestamps from PttService
 * and PttSession at the moment it runs, and rel turns those timestamps into relative phrases. The
 * refresh button calls render again, so values change only when the user asks for it.
 */
package com.quabeto.walkietalkie.ui

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.service.PttService

/**
 * KeepAlive 绿灯看板。三项指标：FGS 存活 / 心跳新鲜度 / 流量新鲜度。
 */
object KeepAliveHealth {

    /**
     * Text colors for rows in the healthy, failed and degraded states.
     */
    private val C_OK = Color.parseColor("#07C160")
    private val C_BAD = Color.parseColor("#E54D42")
    private val C_WARN = Color.parseColor("#FF9500")

    /**
     * One rendered line: its finished text and its text color.
     */
    private class Row(val text: String, val color: Int)

    fun show(activity: AppCompatActivity) {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_health, null)
        root.findViewById<TextView>(R.id.healthSub).text = activity.getString(R.string.health_sub)
        val listEl = root.findViewById<LinearLayout>(R.id.healthList)
        val inflater = LayoutInflater.from(activity)
        val dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.health_title)
            .setView(root)
            .setPositiveButton(R.string.health_refresh, null)   // 自接管：单击不关闭（留在表内刷新）
            .setNegativeButton(R.string.dialog_ok) { d, _ -> d.dismiss() }
            .create()
        // The positive button exists only once the dialog is shown, so its listener is replaced
        // here. With the builder's null listener a tap would dismiss the dialog; this listener
        // keeps it open and re-renders instead.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { render(listEl, activity, inflater) }
        }
        dlg.show()
        // The first render runs after show because listEl already belongs to root, so filling it
        // now still updates the visible list.
        render(listEl, activity, inflater)
    }

    private fun render(list: LinearLayout, activity: AppCompatActivity, inflater: LayoutInflater) {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        list.removeAllViews()
        for (r in rows(activity)) {
            val item = inflater.inflate(R.layout.dialog_ka_item, list, false)
            item.findViewById<TextView>(R.id.kaItemTitle).apply { text = r.text; setTextColor(r.color) }
            // The shared item layout also has a body, a done marker and a button, but only the
            // title is used here.
            item.findViewById<TextView>(R.id.kaItemBody).visibility = View.GONE
            item.findViewById<TextView>(R.id.kaItemDone).visibility = View.GONE
            item.findViewById<MaterialButton>(R.id.kaItemBtn).visibility = View.GONE
            list.addView(item)
        }
    }

    /** 拼装三项健康指标。 */
    private fun rows(ctx: Context): List<Row> {
        val list = ArrayList<Row>()
        val now = System.currentTimeMillis()
        // FGS 存活：< 0 = 未运行；否则为运行时长（毫秒）。
        val up = PttService.fgsUptimeMs()
        // The checks run in order: not running beats degraded, which beats healthy. For a healthy
        // service, now - up is the start moment, so an uptime of 90000 ms is shown relative to a
        // start about a minute and a half ago.
        list += when {
            up < 0L -> Row(ctx.getString(R.string.health_svc_down), C_BAD)
            PttService.fgsIsDegraded() -> Row(ctx.getString(R.string.health_svc_degraded), C_WARN)
            else -> Row(ctx.getString(R.string.health_svc_ok, rel(ctx, now - up)), C_OK)
        }
        // 上次心跳：已发出过且有发送时刻则为绿，否则为红。
        val hb = PttSession.hbSentCount
        val hbAt = PttSession.lastHbSentAtMs
        // Green needs both a nonzero count and a recorded time; a count with a zero timestamp
        // still shows red.
        list += if (hb > 0 && hbAt > 0L) {
            Row(ctx.getString(R.string.health_hb_ok, rel(ctx, hbAt), hb), C_OK)
        } else {
            Row(ctx.getString(R.string.health_hb_down, hb), C_BAD)
        }
        // 上次流量：已收到过且有接收时刻则为绿，否则为红。
        val rx = PttSession.rxCount
        val rxAt = PttSession.lastRxAtMs
        list += if (rx > 0 && rxAt > 0L) {
            Row(ctx.getString(R.string.health_rx_ok, rel(ctx, rxAt), rx), C_OK)
        } else {
            Row(ctx.getString(R.string.health_rx_down, rx), C_BAD)
        }
        return list
    }

    private fun rel(ctx: Context, ts: Long): String {
        // Zero or negative means it never happened and gets its own string, instead of a span
        // measured from the epoch.
        if (ts <= 0L) return ctx.getString(R.string.health_time_never)
        // Gives an abbreviated phrase relative to the current time, rounded to whole minutes.
        return DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE).toString()
    }
}
