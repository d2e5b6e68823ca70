package com.quabeto.walkietalkie.net

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.quabeto.walkietalkie.PttApp
import java.util.concurrent.ScheduledFuture

/**
 * Application-level heartbeat for [PttSession].
 *
 * While READY a periodic task sends heartbeat every [BEAT_INTERVAL_SEC]; a beat that finds its
 * predecessor unanswered and no heartbeat_ack for more than [ACK_TIMEOUT_MS] closes the socket
 * through [markClosed], and PttSession reconnects. An AlarmManager alarm (handled by HeartbeatReceiver,
 * re-armed on every firing) wakes the process in Doze to beat or to get the session back.
 *
 * Everything that touches session state runs on PttSession's executor: start/stop/markAck are
 * called from it, the periodic task is scheduled on it, and onAlarm/freshCheckOnResume hop onto
 * it through [dispatch]. [rearmAlarm] only reads the two volatile flags and may run anywhere.
 */
internal class HeartbeatController(
    private val dispatch: (Runnable) -> Unit,
    private val schedule: (Runnable, Long, Long) -> ScheduledFuture<*>,
    private val isReady: () -> Boolean,
    private val isTerminal: () -> Boolean,
    private val isUserLeft: () -> Boolean,
    private val sendHeartbeat: () -> Unit,
    private val connState: () -> PttSession.ConnState,
    private val channelEmpty: () -> Boolean,
    private val markClosed: (String) -> Unit,
    private val doReconnect: () -> Unit,
    private val startAlarm: () -> Unit,
) {
    private companion object {
        const val BEAT_INTERVAL_SEC = 20L
        /** A little over two beat intervals: two heartbeats in a row went unanswered. */
        const val ACK_TIMEOUT_MS = 45_000L
        const val ALARM_INTERVAL_MS = 60_000L
        const val ALARM_ACTION = "com.quabeto.walkietalkie.HEARTBEAT_ALARM"
        const val ALARM_REQUEST_CODE = 7101
    }

    private var task: ScheduledFuture<*>? = null
    /** Last heartbeat_ack (elapsedRealtime); start() counts as one. */
    private var lastAckAtMs = 0L
    /** A heartbeat went out and no ack came back since. */
    private var awaitingAck = false

    /** On READY: beat every 20 s from now on, and make sure the wake-up alarm is armed. */
    fun start() {
        stop()
        lastAckAtMs = SystemClock.elapsedRealtime()
        // A throwing periodic task would be silently cancelled by the executor, so beat() is guarded.
        task = schedule(Runnable { runCatching { beat() } }, BEAT_INTERVAL_SEC, BEAT_INTERVAL_SEC)
        rearmAlarm()
    }

    /** Cancels the periodic beat; the alarm chain stays, it is what brings the session back. */
    fun stop() {
        task?.cancel(false)
        task = null
        awaitingAck = false
    }

    fun markAck() {
        lastAckAtMs = SystemClock.elapsedRealtime()
        awaitingAck = false
    }

    /** Alarm fired (HeartbeatReceiver): beat when READY, otherwise try to get the session back. */
    fun onAlarm() {
        dispatch(Runnable {
            if (isReady()) beat() else recover()
        })
    }

    /** Arms the next alarm in [ALARM_INTERVAL_MS], replacing any pending one; not after the session ended. */
    fun rearmAlarm() {
        if (isTerminal() || isUserLeft()) return
        try {
            val ctx = PttApp.appContext
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pi = PendingIntent.getBroadcast(
                ctx, ALARM_REQUEST_CODE,
                Intent(ALARM_ACTION).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS, pi)
        } catch (_: Throwable) { }
    }

    /** The screen came back to the front: drop a stale connection, or beat now to prove it alive. */
    fun freshCheckOnResume() {
        dispatch(Runnable {
            if (isReady() && SystemClock.elapsedRealtime() - lastAckAtMs > ACK_TIMEOUT_MS) {
                markClosed("stale on resume")
            }
            // markClosed leaves READY (reconnecting), so this beats only a connection still trusted.
            if (isReady()) beat() else recover()
        })
    }

    /** One heartbeat, after checking that the previous ones were answered in time. */
    private fun beat() {
        if (!isReady()) return
        if (awaitingAck && SystemClock.elapsedRealtime() - lastAckAtMs > ACK_TIMEOUT_MS) {
            awaitingAck = false
            markClosed("heartbeat timeout")
            return
        }
        sendHeartbeat()
        awaitingAck = true
    }

    /** Not READY: start a background session when none is set, else reconnect unless one is under way. */
    private fun recover() {
        if (isTerminal() || isUserLeft()) return
        if (channelEmpty()) { startAlarm(); return }
        when (connState()) {
            PttSession.ConnState.CONNECTING, PttSession.ConnState.JOINING,
            PttSession.ConnState.RECONNECTING -> Unit
            else -> doReconnect()
        }
    }
}
