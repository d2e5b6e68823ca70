/*
 * Robolectric tests for the join screen. Joins are driven through the ServerTest helpers, then the
 * session singleton, the saved preferences and the error text are inspected. The tests cover a
 * successful join and the talk screen it opens, format and server errors, a join with no server
 * listening, the automatic rejoin gated by ever_joined, the language picker, and clearing stored
 * data.
 */
package com.quabeto.walkietalkie.ui

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.settle
import com.quabeto.walkietalkie.waitForStart
import com.quabeto.walkietalkie.waitUntil
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JoinActivityTest : ServerTest() {

    /**
     * Reads the error line as shown. An empty string means no error has been set yet, which the
     * server-error tests poll on.
     */
    private fun errorOf(a: JoinActivity) = a.findViewById<TextView>(R.id.errorText).text.toString()

    @Test fun validJoinReachesReadyAndOpensTalkScreen() {
        val ch = newChannel()
        val join = joinFromScreen(ch, "Alice").get()
        waitForStart(join, TalkActivity::class.java.name)
        assertEquals(PttSession.ConnState.READY, PttSession.connState)
        assertEquals(ch, PttSession.channelId)
        // The first member of a new channel is its owner. The channel is also saved so a later
        // start can rejoin it.
        assertEquals("owner", PttSession.myRole)
        assertEquals(ch, PttApp.prefs.getString("channel", ""))
    }

    @Test fun newJoinAfterAHandOffIsLeftWhenThePageCloses() {
        val ctrl = joinFromScreen(newChannel(), "Alice")
        waitForStart(ctrl.get(), TalkActivity::class.java.name)
        PttSession.leave()   // the talk screen leaves and the join page is back
        waitUntil("ended") { PttSession.connState == PttSession.ConnState.ENDED }
        // A second join is started and the page is torn down before it completes. The one-second
        // settle that follows must leave the session ENDED rather than connected.
        ctrl.get().findViewById<TextView>(R.id.joinBtn).performClick()
        ctrl.pause().stop().destroy()   // closed before the join completes
        settle(1000)
        assertEquals(PttSession.ConnState.ENDED, PttSession.connState)
    }

    @Test fun formatErrorsAreShownWithoutConnecting() {
        val bad = joinFromScreen("12345", "Alice").get()
        assertEquals(bad.getString(R.string.err_channel_format), errorOf(bad))
        // Eleven three-byte characters come to 33 bytes. A fresh channel code keeps the code check
        // passing, so only the nickname check can produce this error.
        val long = joinFromScreen(newChannel(), "字".repeat(11)).get()   // 33 UTF-8 bytes
        assertEquals(long.getString(R.string.err_nickname_format), errorOf(long))
        settle()
        // Neither format error may start the talk screen.
        assertNull(shadowOf(long).nextStartedActivity)
    }

    @Test fun serverErrorCodeIsShownAsItsText() {
        val ch = newChannel()
        // The owner sets a password, so Bob's wrong one draws a server error code. The screen must
        // show that code's own string.
        peer().join(ch, "Owner", password = "secret")
        val join = joinFromScreen(ch, "Bob", password = "wrong").get()
        waitUntil("error shown") { errorOf(join).isNotEmpty() }
        assertEquals(join.getString(R.string.err_code_1003), errorOf(join))
        assertNotEquals(PttSession.ConnState.READY, PttSession.connState)
    }

    @Test fun joinWithServerDownShowsConnectionFailureAndFreesJoin() {
        // Binds a free loopback port and closes it right away, leaving a port with nothing
        // listening. Every connect attempt to it then fails.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        PttApp.prefs.edit().putString("server_url", "ws://127.0.0.1:$port/ws").commit()
        val join = joinFromScreen(newChannel(), "Dan").get()
        // Skips the backoff: the first failed attempt is the last one.
        PttSession::class.java.getDeclaredField("reconnectAttempt").apply { isAccessible = true }.setInt(PttSession, 100)
        waitUntil("error shown") { errorOf(join).isNotEmpty() }
        assertEquals(join.getString(R.string.err_generic, "connection failed"), errorOf(join))
        // After the failure the join button is enabled again, so the user can retry.
        assertTrue(join.findViewById<TextView>(R.id.joinBtn).isEnabled)
    }

    @Test fun savedChannelIsRejoinedOnStartAfterFirstJoin() {
        val ch = newChannel()
        PttApp.prefs.edit().putString("channel", ch).putString("nickname", "Carol").commit()
        // Without a first successful join nothing is joined automatically.
        val first = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // With ever_joined unset, the saved channel and nickname alone must not start the talk
        // screen.
        settle()
        assertNull(shadowOf(first).nextStartedActivity)
        PttApp.prefs.edit().putBoolean("ever_joined", true).commit()
        val join = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        waitForStart(join, TalkActivity::class.java.name)
        assertEquals(ch, PttSession.channelId)
    }

    @Test fun languagePickerSavesAndAppliesTheLanguage() {
        val join = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        join.findViewById<TextView>(R.id.langToggle).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val idx = PttApp.LANG_OPTIONS.indexOfFirst { it.tag == PttApp.LANG_DE }
        // The click goes to the row whose option tag is German. Both the app's saved language and
        // the AppCompat application locale must change.
        dlg.listView.performItemClick(dlg.listView.getChildAt(idx), idx, idx.toLong())
        assertEquals("de", PttApp.currentLang())
        assertEquals("de", AppCompatDelegate.getApplicationLocales()[0]!!.language)
    }

    @Test fun clearDataEmptiesStoreAndSavedValues() {
        // No saved channel, so the saved nickname and ever_joined do not start a rejoin here.
        PttApp.prefs.edit().putString("nickname", "Dan").putString("password", "pw").putBoolean("ever_joined", true).commit()
        val oldId = PttApp.clientId()
        val join = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        join.findViewById<TextView>(R.id.clearDataBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("", PttApp.prefs.getString("nickname", ""))
        assertEquals("", PttApp.prefs.getString("password", ""))
        assertFalse(PttApp.prefs.getBoolean("ever_joined", false))
        assertFalse(com.quabeto.walkietalkie.chat.ChatStore.hasAny())
        // Clearing data also replaces the client id, so the next join comes from a new identity.
        assertNotEquals(oldId, PttApp.clientId())
    }
}
