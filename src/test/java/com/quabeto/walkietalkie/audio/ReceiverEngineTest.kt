/*
 * Checks that ReceiverEngine plays a frame only when its 16-bit sequence number is newer than the
 * last one played, counting across the 65535-to-0 wrap. It also checks that resetForNewTalker
 * clears that history and that stop silences all later frames.
 */
package com.quabeto.walkietalkie.audio

import com.quabeto.walkietalkie.chat.toneFrames
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ReceiverEngineTest {

    @Test fun dropsRepeatedAndLateSeqAcrossWrapAndPlaysAfterTalkerReset() {
        val writes = AtomicInteger()
        val me = Thread.currentThread()
        // A play is counted only when the AudioTrack write happens on this thread, so played sees
        // it as soon as feed returns.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> if (Thread.currentThread() === me) writes.incrementAndGet() }
        val frame = toneFrames(1)[0]
        val eng = ReceiverEngine().apply { start() }
        fun played(seq: Int): Boolean {
            val before = writes.get()
            eng.feed(frame, 0, frame.size, seq)
            return writes.get() > before
        }
        // 65534, 65535 and 0 each advance across the wrap, the repeated 0 and the late 65535 are
        // dropped, and 1 is newer again.
        assertEquals(listOf(true, true, true, false, false, true),
            listOf(65534, 65535, 0, 0, 65535, 1).map { played(it) })
        assertEquals(false, played(0))
        eng.resetForNewTalker()
        assertEquals(true, played(0))
        eng.stop()
        assertEquals(false, played(1))
    }
}
