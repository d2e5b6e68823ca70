/*
 * Shared helpers build real Opus tone frames once and store bursts through ChatStore. storeBurst
 * follows a fixed order: beginBurst gives the file, OpusFile.write fills it, AudioWave.compute
 * reads it, and finishBurst records the row. The tests check that ChatStore keeps the newest 500
 * rows for each channel and life and deletes the files of dropped rows. They also check the merge
 * into epoch 0, and how OpusFile and AudioWave treat torn, empty, missing, undecodable and long
 * files.
 */
package com.quabeto.walkietalkie.chat

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import com.quabeto.walkietalkie.newChannel
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 100 real 20 ms Opus frames (48 kHz mono) of a 440 Hz tone; an encoder takes long to set up. */
private val tone: List<ByteArray> by lazy {
    val enc = OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
    // out is reused for every frame, and copyOf trims it to the byte count that encode returns.
    val out = ByteArray(1500)
    (0 until 100).map { f ->
        val pcm = ShortArray(960) { i -> (8000 * sin(2 * PI * 440 * (f * 960 + i) / 48000)).toInt().toShort() }
        out.copyOf(enc.encode(pcm, 0, 960, out, 0, out.size))
    }
}

/**
 * Slices the cached 100 frames, so a count above 100 still yields only 100.
 */
internal fun toneFrames(count: Int): List<ByteArray> = tone.take(count)

/** Stores a burst of [frames] tone frames the way VoiceBurstStore does. */
internal fun storeBurst(ch: String, life: Int, frames: Int, ts: Long = System.currentTimeMillis()): ChatMsg {
    val f = ChatStore.beginBurst(ch)
    OpusFile.write(f, toneFrames(frames))
    // The !! makes the helper fail at once if no frame decodes or finishBurst returns no row.
    return ChatStore.finishBurst(f, ch, life, "cid", "Ann", false, false, AudioWave.compute(f)!!, ok = true,
        recvState = "unheard", tsCreate = ts)!!
}

@RunWith(RobolectricTestRunner::class)
class ChatStoreTest {

    @Test fun keepsNewest500PerChannelLifeAndDeletesTheOldestFiles() {
        val ch = newChannel()
        // This life-2 row has the lowest ts, but it must survive because the cap counts each life
        // on its own.
        val otherLife = storeBurst(ch, 2, 1, ts = 0L)
        val oldest = storeBurst(ch, 1, 1, ts = 1L)
        // Rows 2..499 go in at once: one finishBurst per row would take seconds.
        val helper = ChatStore::class.java.getDeclaredField("helper").apply { isAccessible = true }.get(ChatStore)
        (helper as SQLiteOpenHelper).writableDatabase.run {
            beginTransaction()
            // Inserted rows take ts 2..499, so they sort between oldest (ts 1) and the bursts at
            // 1000 and up, and their paths are empty.
            for (i in 2..499) insert("chat_message", null, ContentValues().apply {
                put("message_id", "$ch-$i"); put("channel_code", ch); put("life", 1); put("client_id", "c")
                put("nickname", "n"); put("audio_local_path", ""); put("ts_create", i.toLong())
            })
            setTransactionSuccessful(); endTransaction()
        }
        // Life 1 now holds 500 rows: oldest, the 498 inserted ones and this one. At the cap
        // nothing is trimmed, so oldest's file is still there.
        val at500 = storeBurst(ch, 1, 1, ts = 1000L)
        assertEquals(500, ChatStore.messages(ch, 1).size)
        assertTrue(File(oldest.audioLocalPath).exists())
        // The 501st row pushes out the row with the lowest ts, which is oldest, and deletes its
        // file. The list then runs from "$ch-2" to newest, with at500 at index 498.
        val newest = storeBurst(ch, 1, 1, ts = 1001L)
        val ids = ChatStore.messages(ch, 1).map { it.messageId }
        assertEquals(listOf("$ch-2", at500.messageId, newest.messageId), listOf(ids.first(), ids[498], ids.last()))
        assertEquals(500, ids.size)
        assertFalse(File(oldest.audioLocalPath).exists())
        assertEquals(listOf(otherLife.messageId), ChatStore.messages(ch, 2).map { it.messageId })
        // Epoch 0 merges both lives into 501 rows until the next burst: the newest 500 are loaded.
        ChatStore.mergeChannelHistoryToEpochZero(ch)
        val merged = ChatStore.messages(ch, 0).map { it.messageId }
        // The newest 500 of the 501 rows begin at "$ch-2", so both otherLife (ts 0) and nothing
        // else falls outside the list.
        assertEquals(listOf("$ch-2", newest.messageId), listOf(merged.first(), merged.last()))
    }

    @Test fun tornOrEmptyFilesKeepWholeFramesAndWaveNeedsADecodableFrame() {
        val dir = Files.createTempDirectory("ptta").toFile()
        val frames = toneFrames(3)
        val torn = File(dir, "t.ptta")
        OpusFile.write(torn, frames)
        torn.appendBytes(byteArrayOf(0, 100, 1, 2, 3))   // a length header whose packet was cut off
        // Reading stops at the cut-off tail, and the three whole frames come back byte for byte.
        assertEquals(frames.map { it.toList() }, OpusFile.readFrames(torn).map { it.toList() })
        assertEquals(3, OpusFile.frameCount(torn))
        val wave = AudioWave.compute(torn)!!
        // There is one wave value per frame here, scaled so that the loudest is 1 and none lies
        // below 0.05.
        assertEquals(3, wave.size)
        assertEquals(1f, wave.maxOrNull()!!)
        assertTrue(wave.all { it in 0.05f..1f })

        val empty = File(dir, "e.ptta").apply { writeBytes(ByteArray(0)) }
        assertTrue(OpusFile.readFrames(empty).isEmpty())
        assertNull(AudioWave.compute(empty))
        assertNull(AudioWave.compute(File(dir, "missing.ptta")))
        // A file whose only packet does not decode yields no wave.
        val undecodable = File(dir, "u.ptta").also { OpusFile.write(it, listOf(byteArrayOf(3))) }
        assertNull(AudioWave.compute(undecodable))

        val long = File(dir, "l.ptta").also { OpusFile.write(it, toneFrames(100)) }
        // 100 frames reduce to 40 wave values, the same 40 that a self message carries.
        assertEquals(40, AudioWave.compute(long)!!.size)
    }
}
