/*
 * Runs the PttSession singleton against the test server. The tests cover reconnecting with a
 * restored session and with a fresh join, and the heartbeat alarm re-arming until leave. They also
 * cover kick and dissolve ending the session, a kick while offline blocking any rejoin, and leave
 * removing the member. connect installs a listener that records connection states, end reasons and
 * onJoined flags, then clears states so each test sees only later changes. dropSocket reads the
 * private ws field by reflection and cancels it.
 */
package com.quabeto.walkietalkie.net

import android.app.AlarmManager
import android.os.SystemClock
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.data.ServerConfig
import com.quabeto.walkietalkie.net.PttSession.ConnState
import com.quabeto.walkietalkie.net.PttSession.EndReason
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.settle
import com.quabeto.walkietalkie.waitUntil
import java.time.Duration
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PttSessionTest : ServerTest() {

    private val states = ArrayList<ConnState>()
    private val ends = ArrayList<EndReason>()
    private val joins = ArrayList<Boolean>()

    /**
     * Joins [ch] with this app's client id, as JoinActivity does, and waits for READY and the
     * first member_list (handled after the join, so the heartbeat has started by then).
     */
    private fun connect(ch: String) {
        PttSession.connect(ServerConfig.wsUrl(), ch, PttApp.clientId(), "", "App") { _, _, _ -> }
        PttSession.setListener(object : PttSession.Listener {
            override fun onConnState(state: ConnState) { states += state }
            override fun onEnded(reason: EndReason) { ends += reason }
            override fun onJoined(restored: Boolean) { joins += restored }
        })
        waitUntil("READY") { PttSession.connState == ConnState.READY && PttSession.membersSnapshot().isNotEmpty() }
        states.clear()
    }

    /** Loses the socket as a dropped network does. */
    private fun dropSocket() = (PttSession::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(PttSession) as WebSocket).cancel()

    private fun awaitReconnect() {
        // Requiring RECONNECTING to have been seen keeps a READY from before the drop from passing
        // too early.
        waitUntil("reconnected") { ConnState.RECONNECTING in states && PttSession.connState == ConnState.READY }
        states.clear()
    }

    @Test fun reconnectRestoresTheSessionOrJoinsAfreshOnceExpired() {
        connect(newChannel())
        val sid = PttSession.mySessionId
        // No heartbeat_ack for over 45 s when the screen comes back: the heartbeat drops the socket.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46))
        PttSession.freshCheckOnResume()
        awaitReconnect()
        assertEquals("same session restored", sid, PttSession.mySessionId)

        // The socket is lost and the server forgets the session before the 1 s backoff ends:
        // the restore gets 1012 and the app joins afresh.
        server.restoreGraceMs = 50
        dropSocket()
        awaitReconnect()
        assertNotEquals(sid, PttSession.mySessionId)
        assertNotEquals(0L, PttSession.mySessionId)
        waitUntil("fresh join reported") { joins.size == 3 }   // onJoined is posted after READY
        // The first join is fresh, then the restore, then the fresh join after the server forgot
        // the session.
        assertEquals(listOf(false, true, false), joins)
    }

    @Test fun heartbeatAlarmReArmsThroughTheReceiverUntilLeave() {
        connect(newChannel())
        // Robolectric's AlarmManager shadow lists the pending alarms, so the test can inspect and
        // fire them.
        val am = shadowOf(PttApp.appContext.getSystemService(AlarmManager::class.java))
        val first = am.peekNextScheduledAlarm()!!
        assertEquals("com.quabeto.walkietalkie.HEARTBEAT_ALARM", shadowOf(first.operation).savedIntent.action)
        // The clock moves to the trigger time, so the heartbeat runs as if the alarm fired on
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(first.triggerAtTime - SystemClock.elapsedRealtime()))
        val beats = PttSession.hbSentCount
        am.fireAlarm(first)
        waitUntil("heartbeat from the alarm") { PttSession.hbSentCount > beats }
        // Handling the alarm re-arms it 60 000 ms after the one that fired.
        assertEquals(first.triggerAtTime + 60_000, am.peekNextScheduledAlarm()!!.triggerAtTime)

        PttSession.leave()
        waitUntil("ended") { PttSession.connState == ConnState.ENDED }
        // An alarm that was still pending when the session left must not arm another.
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        settle()
        assertNull("no alarm after leaving", am.peekNextScheduledAlarm())
    }

    @Test fun kickAndDissolveFromTheServerEndTheSession() {
        val ch = newChannel()
        val owner = peer().apply { join(ch, "Owner") }
        connect(ch)
        owner.send("kick_member", "target_client_id" to PttApp.clientId())
        waitUntil("kicked") { PttSession.connState == ConnState.ENDED }
        assertEquals(EndReason.KICKED, PttSession.endReason)

        val ch2 = newChannel()
        val owner2 = peer().apply { join(ch2, "Owner") }
        connect(ch2)
        owner2.send("dissolve_channel")
        waitUntil("dissolved") { PttSession.connState == ConnState.ENDED }
        assertEquals(EndReason.DISSOLVED, PttSession.endReason)
        // Each end reaches the listener exactly once, in order.
        assertEquals(listOf(EndReason.KICKED, EndReason.DISSOLVED), ends)
    }

    @Test fun kickWhileOfflineRefusesTheRejoinForGood() {
        val ch = newChannel()
        val owner = peer().apply { join(ch, "Owner") }
        PttApp.prefs.edit().putString("channel", ch).putString("nickname", "App").commit()   // saved as the join screen does
        connect(ch)
        dropSocket()
        // Waits until the server lists the app as reconnecting, so the kick lands while the app is
        // offline.
        owner.await("member_list") { l -> l.getJSONArray("members").let { (0 until it.length()).any { i -> it.getJSONObject(i).getBoolean("reconnecting") } } }
        owner.send("kick_member", "target_client_id" to PttApp.clientId())
        waitUntil("rejoin refused") { PttSession.connState == ConnState.ENDED }
        assertEquals(EndReason.KICKED, PttSession.endReason)
        // The heartbeat alarm's background wake must not join again.
        states.clear()
        PttSession.ensureBackgroundListening()
        settle()
        // No state change at all shows that no join was attempted.
        assertEquals(emptyList<ConnState>(), states)
    }

    @Test fun leaveEndsManuallyAndTheServerDropsTheMember() {
        val ch = newChannel()
        val owner = peer().apply { join(ch, "Owner") }
        connect(ch)
        // Seeing two members first makes sure the drop to one comes from the leave.
        owner.await("member_list") { it.getJSONArray("members").length() == 2 }
        PttSession.leave()
        // A lost socket would keep the member listed (reconnecting); leave_channel removes it.
        val left = owner.await("member_list") { it.getJSONArray("members").length() == 1 }
        assertEquals("peer-Owner", left.getJSONArray("members").getJSONObject(0).getString("client_id"))
        waitUntil("ended") { ends.isNotEmpty() }
        assertEquals(listOf(EndReason.MANUAL), ends)
    }
}
