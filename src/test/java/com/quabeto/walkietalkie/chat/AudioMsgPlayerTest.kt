/*
 * Plays a stored 25-frame (500 ms) burst through AudioMsgPlayer and records every callback given
 * to setOnState. The first play must report several rising progress values in 0..1, then one done
 * report at 1 that clears activeMsgId, with all of the decoded audio written to the AudioTrack. A
 * second play cut short by stop must also report done exactly once, this time with progress below
 * 1.
 */
package com.quabeto.walkietalkie.chat

import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.settle
import com.quabeto.walkietalkie.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioMsgPlayerTest {

    @Test fun playReportsProgressThenDoneAndStopEndsItOnce() {
        val msg = storeBurst(newChannel(), 1, 25)   // 500 ms
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val states = CopyOnWriteArrayList<Triple<String, Float, Boolean>>()
        AudioMsgPlayer.setOnState { id, p, done -> states += Triple(id, p, done) }

        AudioMsgPlayer.play(msg)
        assertEquals(msg.messageId, AudioMsgPlayer.activeMsgId)
        waitUntil("done") { states.any { it.third } }
        val progress = states.filter { !it.third }.map { it.second }
        assertTrue("$progress", progress.size >= 2 && progress == progress.sorted() && progress.all { it in 0f..1f })
        assertEquals(Triple(msg.messageId, 1f, true), states.last())
        assertNull(AudioMsgPlayer.activeMsgId)
        // 25 frames of 960 samples at 2 bytes each give 48000 bytes.
        assertEquals(25 * 960 * 2, played.get())

        states.clear()
        AudioMsgPlayer.play(msg)
        AudioMsgPlayer.stop()
        // This wait lets any late or repeated done callback arrive before they are counted.
        settle(200)
        assertEquals(1, states.count { it.third })
        assertTrue(states.last().third && states.last().second < 1f)
        // The callback is global to AudioMsgPlayer, so it is cleared to keep it from reaching
        // later tests.
        AudioMsgPlayer.setOnState(null)
    }
}
