/*
 * Runs whole voice bursts against the test server from ServerTest. One test talks with the mic
 * tone and checks the Opus frames a peer receives and the self message kept in ChatStore. The
 * other has a peer talk, then checks live playback, the stored message, and the replay of a burst
 * sent while the app had left. connect joins, waits for READY and then installs a listener that
 * adds every chat message to msgs, which awaitMsg polls until a match appears.
 */
package com.quabeto.walkietalkie.audio

import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.chat.OpusFile
import com.quabeto.walkietalkie.data.ServerConfig
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.micTone
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.waitUntil
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class TalkAudioTest : ServerTest() {
    private val msgs = CopyOnWriteArrayList<ChatMsg>()

    private fun connect(ch: String) {
        PttSession.connect(ServerConfig.wsUrl(), ch, PttApp.clientId(), "", "Alice") { _, _, _ -> }
        waitUntil("ready") { PttSession.connState == PttSession.ConnState.READY }
        PttSession.setListener(object : PttSession.Listener {
            override fun onChatMessage(msg: ChatMsg) { msgs += msg }
        })
    }

    private fun awaitMsg(pred: (ChatMsg) -> Boolean): ChatMsg {
        waitUntil("chat message") { msgs.any(pred) }
        return msgs.first(pred)
    }

    @Test fun ownBurstIsSentAsOpusAndKeptAsSelfMessage() {
        micTone()
        val ch = newChannel()
        connect(ch)
        val bob = peer().apply { join(ch, "Bob") }
        PttSession.requestTalk()
        // 60 frames of 20 ms make 1.2 s of audio at the peer before the talk is released.
        waitUntil("frames at the peer") { bob.frames.size >= 60 }
        PttSession.releaseTalk()
        val self = awaitMsg { it.isSelf }
        ShadowAudioRecord.clearSource()

        val dec = OpusDecoder(48000, 1)
        val pcm = ShortArray(5760)
        bob.frames.toList().forEachIndexed { i, f ->
            val head = ByteBuffer.wrap(f)
            // Each frame starts with a 6-byte header: the talker's session id as an unsigned
            // big-endian 32-bit int, then a 16-bit sequence number that starts at 0 and rises by
            // one per frame. The Opus packet follows.
            assertEquals(PttSession.mySessionId, head.int.toLong() and 0xFFFFFFFFL)
            assertEquals(i, head.short.toInt() and 0xFFFF)
            // 960 samples is 20 ms at 48 kHz mono.
            assertEquals(960, dec.decode(f, 6, f.size - 6, pcm, 0, pcm.size, false))
        }
        // pcm now holds the last decoded frame, and a peak above 2000 shows that the tone came
        // through rather than silence.
        assertTrue(pcm.take(960).maxOf { abs(it.toInt()) } > 2000)
        val frames = OpusFile.frameCount(File(self.audioLocalPath))
        assertTrue(frames >= 60)
        // The duration is whole seconds rounded down, so 60 frames give 60 * 20 / 1000 = 1.
        assertEquals(frames * 20 / 1000, self.audioDurationSec)
        assertEquals(40, self.wave.size)
        assertTrue(ChatStore.messages(ch, PttSession.chatGroupKey()).single { it.messageId == self.messageId }.isSelf)
    }

    @Test fun peerBurstIsPlayedLiveAndKeptAndAMissedOneComesBackUnheard() {
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->   // live audio plays on the session thread
            if (Thread.currentThread().name == "ptt-session") played.addAndGet(data.size)
        }
        val ch = newChannel()
        connect(ch)
        val bob = peer().apply { join(ch, "Bob") }
        waitUntil("bob listed") { PttSession.membersSnapshot().size == 2 }
        bob.talk(50)
        val live = awaitMsg { !it.isSelf }
        // 50 frames of 960 16-bit samples give 50 * 960 * 2 = 96000 bytes written on the session
        // thread.
        assertEquals(50 * 960 * 2, played.get())
        assertEquals("peer-Bob", live.clientId)
        // 50 frames of 20 ms are 1000 ms, so one second.
        assertEquals(1, live.audioDurationSec)
        // The expected state follows whatever foreground flag the session holds during this run.
        assertEquals(if (PttSession.appForeground) "heard" else "listened", live.recvState)

        PttSession.leave()
        bob.await("member_list") { it.getJSONArray("members").length() == 1 }
        // The app is no longer a member, so this 25-frame burst can only reach it later as a
        // replay when it joins again.
        bob.talk(25)
        connect(ch)
        val replay = awaitMsg { it.recvState == "unheard" }
        assertEquals("Bob", replay.nickname)
        assertEquals(25, OpusFile.frameCount(File(replay.audioLocalPath)))
        assertEquals("unheard", ChatStore.messages(ch, PttSession.chatGroupKey()).single { it.messageId == replay.messageId }.recvState)
    }
}
