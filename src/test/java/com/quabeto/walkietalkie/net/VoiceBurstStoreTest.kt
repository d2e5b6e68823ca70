/*
 * Feeds VoiceBurstStore, through a fixed Env and inline callbacks, five bursts that must be
 * dropped and one that must be kept. The test then checks that only that burst became a message
 * and only its file remains. The Env's terminal reads the local ended flag, so the session can end
 * partway through a burst.
 */
package com.quabeto.walkietalkie.net

import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.chat.toneFrames
import com.quabeto.walkietalkie.newChannel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceBurstStoreTest {

    @Test fun failedOrCutOffBurstsLeaveNoFileAndNoMessage() {
        val ch = newChannel()
        var ended = false
        val env = object : VoiceBurstStore.Env {
            override val groupKey = 1
            override val channelId = ch
            override val myClientId = "me"
            override val myNickname = "Me"
            override val amOwner = false
            override val ownerClientId = ""
            override val terminal get() = ended
            override val userLeft = false
            override val appForeground = true
        }
        val msgs = ArrayList<ChatMsg>()
        val replaying = ArrayList<Boolean>()
        // The last callback records every replay flag the store reports.
        val store = VoiceBurstStore(env, { it() }, { msgs += it }, { _, _ -> }, { replaying += it })
        val tone = toneFrames(3)

        store.beginSelf(); store.selfFrame(byteArrayOf(3)); store.endSelf()        // nothing decodes
        store.beginRemote(7, "c7", "Ann", false); tone.forEach { store.remoteFrame(it) }
        store.beginRemote(8, "c8", "Ben", false); tone.forEach { store.remoteFrame(it) } // Ann cut off
        store.finalizeRemote(7)                                                      // late end: ignored
        store.finalizeRemote(8)
        store.onReplayBegin(JSONObject().put("replay_client_id", "c9").put("replay_nickname", "Cy"))
        // The header is followed by a length of 50 but only two packet bytes, so no whole frame
        // arrives.
        store.appendReplayChunk(Proto.REPLAY_MAGIC + byteArrayOf(0, 50, 1, 2))       // torn frame only
        store.onReplayEnd(JSONObject())
        store.beginSelf(); tone.forEach { store.selfFrame(it) }
        ended = true; store.endSelf()                                                // session ended

        assertEquals(listOf("Ben"), msgs.map { it.nickname })
        // beginBurst is used only for its directory, which must hold Ben's file and nothing else.
        assertEquals(listOf(File(msgs[0].audioLocalPath)), ChatStore.beginBurst(ch).parentFile!!.listFiles()!!.toList())
        assertEquals(listOf(false, true, false), replaying)
    }
}
