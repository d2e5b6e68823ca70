/*
 * Turns the broadcast action stored under odm_ptt_action into push-to-talk presses:
 * registerIfConfigured registers a receiver only when that action is non-empty. onReceive rechecks
 * the action and an optional keycode, then calls PttService.lockPttKeyPress or lockPttKeyRelease.
 */
package com.quabeto.walkietalkie.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.quabeto.walkietalkie.PttApp

/**
 * ODM PTT 键 action 监听。仅在用户填了非空 action 时注册。
 * 可选按 keycode 过滤；收到后按 down/pressed 转成锁屏 PTT 键按下/抬起，
 * 走 lockPttKeyPress/lockPttKeyRelease 通路。
 */
class OdmPttReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        // The action is reread on every broadcast, so clearing the pref stops handling even while
        // the receiver stays registered.
        val wantAction = PttApp.prefs.getString("odm_ptt_action", "") ?: ""
        if (wantAction.isEmpty()) return
        if (intent.action != wantAction) return
        val wantCode = PttApp.prefs.getInt("odm_ptt_keycode", -1)
        if (wantCode != -1) {
            // The "keycode" extra wins, with the standard KEYCODE extra as fallback; if neither is
            // present the result is -1, which never matches a configured code.
            val code = intent.getIntExtra("keycode", intent.getIntExtra("android.intent.extra.KEYCODE", -1))
            if (code != wantCode) return
        }
        // "down" decides when present; otherwise "pressed" is used, so an intent with neither
        // extra counts as a press.
        val down = if (intent.hasExtra("down")) intent.getBooleanExtra("down", false)
                   else intent.getBooleanExtra("pressed", true)
        if (down) PttService.lockPttKeyPress() else PttService.lockPttKeyRelease()
    }

    companion object {
        /** 按 prefs 注册/或不注册；action 为空则不注册。 */
        fun registerIfConfigured(ctx: Context) {
            val action = PttApp.prefs.getString("odm_ptt_action", "") ?: ""
            if (action.isEmpty()) return
            // Registration errors are swallowed. On API 33+ the receiver must be marked exported
            // to receive broadcasts sent by other apps.
            runCatching {
                val filter = IntentFilter(action)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(OdmPttReceiver(), filter, Context.RECEIVER_EXPORTED)
                } else {
                    ctx.registerReceiver(OdmPttReceiver(), filter)
                }
            }
        }
    }
}
