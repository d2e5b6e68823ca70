/*
 * Joins a channel where a peer is listening, opens the talk screen through joinToTalk, and starts
 * PttService from the intent the app queued. The volume-up test calls the accessibility service's
 * protected onKeyEvent by reflection. The broadcast test registers OdmPttReceiver for an action
 * saved in prefs and sends down and up intents. Each talk is confirmed from both sides: the peer
 * sees talk_granted or talk_end carrying the app's session id, and PttSession.amTalking matches.
 */
package com.quabeto.walkietalkie.service

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.quabeto.walkietalkie.Peer
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** Lock-screen PTT: the accessibility volume-up key and the ODM broadcast drive PttService's key path. */
@RunWith(RobolectricTestRunner::class)
class LockPttTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var svc: ServiceController<PttService>? = null

    @After fun stopService() { svc?.destroy() }

    private fun startService() {
        // The service is built from the intent the app last started, so it receives the same
        // extras.
        svc = Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** The other member sees the app's talk start (down) or end. */
    private fun Peer.seesTalk(down: Boolean) {
        await(if (down) "talk_granted" else "talk_end") { it.optLong("talker_session_id") == PttSession.mySessionId }
        waitUntil("amTalking=$down") { PttSession.amTalking == down }
    }

    @Test fun volumeUpTalksOnlyWhileTalkScreenIsHidden() {
        val ch = newChannel()
        val bob = peer().apply { join(ch, "Bob") }
        val talk = joinToTalk(ch, "Alice")
        startService()
        val a11y = Robolectric.setupService(PttAccessibilityService::class.java)
        val onKey = PttAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        fun key(action: Int, repeat: Int = 0) =   // protected
            onKey.invoke(a11y, KeyEvent(0, 0, action, KeyEvent.KEYCODE_VOLUME_UP, repeat)) as Boolean

        assertFalse("the talk screen handles the key itself", key(KeyEvent.ACTION_DOWN))
        // A false return leaves the key to the system or the screen.
        assertFalse(key(KeyEvent.ACTION_UP))
        talk.pause()
        // Once the screen is paused, the key is consumed and starts the talk.
        assertTrue(key(KeyEvent.ACTION_DOWN))
        bob.seesTalk(true)
        talk.resume()   // the screen comes up while the key is held: its auto-repeat keeps the press
        assertTrue(key(KeyEvent.ACTION_DOWN, repeat = 1))
        assertTrue(key(KeyEvent.ACTION_UP))
        bob.seesTalk(false)
        talk.pause()

        svc!!.destroy()
        assertFalse("lock PTT needs the service", key(KeyEvent.ACTION_DOWN))
        assertFalse(key(KeyEvent.ACTION_UP))
    }

    @Test fun odmBroadcastTalksAndToastsWhenLockPttIsUnavailable() {
        val ch = newChannel()
        val bob = peer().apply { join(ch, "Bob") }
        joinToTalk(ch, "Alice")
        val action = "com.example.odm.PTT"
        PttApp.prefs.edit().putString("odm_ptt_action", action).commit()
        OdmPttReceiver.registerIfConfigured(app)
        fun press(down: Boolean) {
            app.sendBroadcast(Intent(action).putExtra("down", down))
            // Broadcasts are delivered on the main looper, so idling it runs the receiver before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }

        press(true)   // the service is not running yet
        // With no service running, the press shows the unavailable toast.
        assertEquals(app.getString(R.string.lock_ptt_unavailable), ShadowToast.getTextOfLatestToast())
        startService()
        press(true)
        bob.seesTalk(true)
        press(false)
        bob.seesTalk(false)
    }
}
