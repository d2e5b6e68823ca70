/*
 * Robolectric tests for the foreground service that keeps a channel session running. Each test
 * joins through the screens, then builds the service from the start intent the talk screen queued,
 * so the service gets the same intent a real start would carry. A notification action is tested by
 * sending its pending intent, then handing the next recorded start intent to onStartCommand.
 * Robolectric records a service start but does not deliver it on its own. The tests check the
 * foreground notification, the alert under id 1002, the static uptime and degraded flags, and the
 * health panel colors.
 */
package com.quabeto.walkietalkie.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.net.PttSession.ConnState
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.ui.KeepAliveHealth
import com.quabeto.walkietalkie.ui.TalkActivity
import com.quabeto.walkietalkie.waitUntil
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import pttserver.PttServer

@RunWith(RobolectricTestRunner::class)
class PttServiceTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var svc: ServiceController<PttService>? = null
    /**
     * A shadow of the NotificationManager, so a test can read a posted notification by its id.
     */
    private val alerts get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun stopService() { svc?.destroy() }

    /** Joins from the screens and creates the service the talk screen started. */
    private fun joinWithService(ch: String): ActivityController<TalkActivity> {
        val talk = joinToTalk(ch, "Alice")
        // The service is created and then gets startId 1 with the very intent that was queued.
        // startedService fails the test first if that intent targets another component.
        svc = Robolectric.buildService(PttService::class.java, startedService()).create().startCommand(0, 1)
        return talk
    }

    /**
     * nextStartedService removes and returns the oldest recorded start, so each call consumes one
     * intent. A test that queues a second start must call this again to reach it.
     */
    private fun startedService() = shadowOf(app).nextStartedService.also {
        assertEquals(PttService::class.java.name, it.component?.className)
    }

    /** Taps a notification action: its intent reaches the running service. */
    private fun tap(action: PendingIntent) {
        action.send()
        // send() only records another start on the application shadow. The service sees it only
        // when it is dequeued here and delivered with startId 2.
        svc!!.get().onStartCommand(startedService(), 0, 2)
    }

    /**
     * The inherited server field is reassigned, so later peers and URLs use the new instance. Each
     * restart gets a fresh temporary data directory, so nothing stored before carries over.
     */
    private fun restartServer(port: Int) {
        server.shutdown()
        server = PttServer(Files.createTempDirectory("ptt-server").toFile()).start(port)
    }

    /**
     * Moves the main looper clock forward by sec seconds and runs every delayed main-thread task
     * that falls due in that span.
     */
    private fun poll(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    /**
     * If EXTRA_TEXT is missing, Kotlin's nullable toString gives the text "null" rather than
     * throwing, so the assertion fails with a readable value.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun foregroundNotificationShowsChannelAndItsExitLeaves() {
        val ch = newChannel()
        joinWithService(ch)
        val s = shadowOf(svc!!.get())
        val n = s.lastForegroundNotification
        assertEquals("ptt_bg", n.channelId)
        assertEquals(app.getString(R.string.notif_in_channel, ch), n.text())
        // While the service is in the foreground the uptime is zero or more. After the service
        // stops, the test below expects -1.
        assertTrue(PttService.fgsUptimeMs() >= 0)
        // The action at index 1 is the one that leaves the channel. Its end reason must then be
        // MANUAL, not a drop.
        tap(n.actions[1].actionIntent)
        waitUntil("left") { PttSession.connState == ConnState.ENDED }
        assertEquals(PttSession.EndReason.MANUAL, PttSession.endReason)
        assertTrue(s.isStoppedBySelf && s.isForegroundStopped)
        assertEquals(-1L, PttService.fgsUptimeMs())
    }

    @Test fun sessionEndedByOthersStopsServiceWithNotice() {
        val ch = newChannel()
        // The owner joins first, so it holds the owner role that lets it send kick_member to
        // Alice's client id.
        val owner = peer().apply { join(ch, "Owner") }
        joinWithService(ch)
        poll(1)
        owner.send("kick_member", "target_client_id" to PttApp.clientId())
        waitUntil("kicked") { PttSession.connState == ConnState.ENDED }
        // After ENDED, one more second of main-looper time lets the service post alert 1002 and
        // stop itself before both are checked.
        poll(1)
        assertEquals(app.getString(R.string.notif_disconnected), alerts.getNotification(1002).text())
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
    }

    @Test fun droppedConnectionAlertsAndReconnectActionRestartsIt() {
        val port = server.port
        restartServer(port)   // a fixed port, so a server can come back on it
        val talk = joinWithService(newChannel())
        poll(46)   // no heartbeat_ack for longer than the timeout
        server.shutdown()
        talk.pause().resume()   // the fresh check on resume finds the connection stale
        waitUntil("drop") { PttSession.connState == ConnState.RECONNECTING }
        // The timeline traced here: after 3 s of RECONNECTING there is still no alert, and by 3 +
        // 2 = 5 s there is one. So the alert delay falls between those two points.
        poll(3)
        assertNull("no alert for a short drop", alerts.getNotification(1002))
        poll(2)
        val alert = alerts.getNotification(1002)
        assertEquals(app.getString(R.string.notif_dropped_text), alert.text())
        assertTrue(PttService.fgsIsDegraded())

        val states = ArrayList<ConnState>()
        // The listener records every state change from here on. A brief CONNECTING between two
        // polls of connState is therefore still caught.
        PttSession.setListener(object : PttSession.Listener {
            override fun onConnState(state: ConnState) { states += state }
        })
        // The action at index 0 of the drop alert is the one that restarts the connection.
        tap(alert.actions[0].actionIntent)
        // Backoff retries only ever enter RECONNECTING; CONNECTING comes from restartConnection.
        waitUntil("restart") { ConnState.CONNECTING in states }
        // The server comes back only after the restart has begun, so reaching READY shows that the
        // restarted connection got through.
        restartServer(port)
        waitUntil("back") { PttSession.connState == ConnState.READY }
        // One second after READY, the alert must be gone and the degraded flag cleared.
        poll(1)
        assertNull(alerts.getNotification(1002))
        assertFalse(PttService.fgsIsDegraded())
    }

    @Test fun healthPanelGreenWhileConnectedRedWithoutService() {
        val talk = joinWithService(newChannel())
        val sent = PttSession.hbSentCount
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // peekNextScheduledAlarm is non-null only because the service armed an alarm. Firing it
        // must raise hbSentCount, which shows a heartbeat was actually sent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)   // the heartbeat alarm the service armed
        waitUntil("heartbeat") { PttSession.hbSentCount > sent }

        KeepAliveHealth.show(talk.get())
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dlg.findViewById<LinearLayout>(R.id.healthList)!!
        // Reads the title color of each row in the panel. The test expects three rows.
        fun colors() = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.kaItemTitle).currentTextColor
        }
        val green = 0xFF07C160.toInt()
        assertEquals(listOf(green, green, green), colors())
        // Only the first row changes color once the service is gone, while the other two stay
        // green. This ties the first row to the running service.
        svc!!.destroy()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // Refresh re-renders in place
        assertEquals(listOf(0xFFE54D42.toInt(), green, green), colors())
    }
}
