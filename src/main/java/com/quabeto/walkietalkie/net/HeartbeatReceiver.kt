package com.quabeto.walkietalkie.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.service.PttService

// 心跳广播接收器：收到心跳闹钟后交给 PttSession 处理
//
// 设计要点：
// 1. 每次闹钟响应后通过 rearmHeartbeatAlarm() 自我续约，下次闹钟在响应里排上去——
//    接力式串联。
// 2. rearm 放在最前面：这样即使 onHeartbeatAlarm 内部抛了异常，闹钟链也不会断。
// 3. 幽灵 session 自愈：检测到 session 空闲且 channelId.isEmpty()，但
//    prefs 里 in_channel_session=true，立刻补起 PttService。
class HeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // 严格过滤 action：只处理心跳闹钟
        if (intent.action != "com.quabeto.walkietalkie.HEARTBEAT_ALARM") return
        // 整段兜底：宁可漏这一拍也不能崩
        runCatching {
            // 使用 applicationContext：BroadcastReceiver 收到的 context 是临时性的
            PttSession.rearmHeartbeatAlarm(context.applicationContext)
            // 幽灵 session 自愈：若 prefs 标记 in_channel_session=true
            // 但 session 是空的，补起 PttService
            if (PttSession.connState == PttSession.ConnState.IDLE
                && PttSession.channelId.isEmpty()
                && PttApp.prefs.getBoolean("in_channel_session", false)) {
                // Starting the service does not end this beat; onHeartbeatAlarm below still runs
                // in the same pass.
                PttService.start(context.applicationContext)
            }
            // The next alarm is already armed by this point, so an exception here is swallowed by
            // runCatching and costs only this one beat.
            PttSession.onHeartbeatAlarm(context.applicationContext)
        }
    }
}
