/*
 * Drives HeartbeatController with plain lambdas: dispatch runs work inline, schedule keeps the
 * beat runnable in beat, and the other callbacks read or record the test's fields. Time moves only
 * through Robolectric's system clock, so the test advances the clock and runs beat by hand. This
 * lets it check that a beat left unanswered for 46 s closes the connection, and how onAlarm acts
 * in each state.
 */
package com.quabeto.walkietalkie.net

import com.quabeto.walkietalkie.net.PttSession.ConnState
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HeartbeatControllerTest {

    private val timers = Executors.newSingleThreadScheduledExecutor()
    private val calls = ArrayList<String>()
    private var beat: Runnable? = null
    private var state = ConnState.READY
    private var terminal = false
    private var channelEmpty = false
    private val hb = HeartbeatController(
        dispatch = { it.run() },
        schedule = { r, _, _ -> beat = r; timers.schedule({}, 1, TimeUnit.DAYS) },
        isReady = { state == ConnState.READY },
        isTerminal = { terminal },
        isUserLeft = { false },
        sendHeartbeat = { calls += "beat" },
        connState = { state },
        channelEmpty = { channelEmpty },
        markClosed = { calls += "closed: $it"; state = ConnState.RECONNECTING },
        doReconnect = { calls += "reconnect" },
        startAlarm = { calls += "background" },
    )

    @After fun stopTimers() { timers.shutdownNow() }

    private fun advance(sec: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(sec))

    @Test fun unansweredBeatsCloseAfterTheAckTimeoutAndTheAlarmRecovers() {
        hb.start()
        advance(46); beat!!.run()                   // none unanswered: beats however long it was
        advance(46); hb.markAck(); beat!!.run()     // answered: beats again
        advance(46); beat!!.run()                   // no ack for 46 s after a beat: closes instead
        assertEquals(listOf("beat", "beat", "closed: heartbeat timeout"), calls)

        calls.clear()
        state = ConnState.READY; hb.start()
        advance(46); hb.freshCheckOnResume()    // stale on resume, even with no beat out
        hb.onAlarm()                            // reconnecting already: left alone
        state = ConnState.IDLE; hb.onAlarm()
        channelEmpty = true; hb.onAlarm()       // no session set: background listening starts it
        terminal = true; hb.onAlarm()
        // Of the four alarms, only the IDLE one and the empty-channel one add calls. The alarm
        // while RECONNECTING and the one once terminal add nothing.
        assertEquals(listOf("closed: stale on resume", "reconnect", "background"), calls)
    }
}
