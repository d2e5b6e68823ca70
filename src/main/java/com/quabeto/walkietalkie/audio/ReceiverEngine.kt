package com.quabeto.walkietalkie.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import io.github.jaredmdobson.concentus.OpusDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Live playback of the relayed talker:
 *   Opus packet → decoder (48kHz mono, as MicSender) → VOICE_COMMUNICATION AudioTrack.
 *
 * PttSession calls every method on its single executor thread: start on READY, feed per relayed
 * frame, resetForNewTalker when the talker changes, stop when the session ends.
 */
class ReceiverEngine {
    private val tag = "ReceiverEngine"
    private var track: AudioTrack? = null
    private var decoder: OpusDecoder? = null
    /** seq of the last frame played; -1 = none since start or the last talker change. */
    private var lastSeq = -1
    /** Room for the longest Opus packet (120ms). */
    private val pcm = ShortArray(FRAME_SAMPLES * 6)
    /** PCM as native-order bytes: AudioTrack's byte writes are the ones every backend accepts. */
    private val out = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())

    /** Opens the track and starts playing; a second call while started does nothing. */
    @Synchronized
    fun start() {
        if (track != null) return
        try {
            // A few frames of slack absorb network jitter before a write has to wait.
            val t = openVoiceTrack(8) ?: return
            decoder = OpusDecoder(SAMPLE_RATE, 1)
            t.play()
            track = t
            lastSeq = -1
        } catch (e: Throwable) {
            Log.e(tag, "start error", e)
            decoder = null
        }
    }

    /**
     * Decodes the Opus packet at bytes[offset, offset+length) and plays it. A repeated or late
     * frame (seq equal to the last one or up to half the 16-bit range behind it) is dropped.
     */
    @Synchronized
    fun feed(bytes: ByteArray, offset: Int, length: Int, seq: Int) {
        val t = track ?: return
        val dec = decoder ?: return
        if (length <= 0 || offset < 0 || offset + length > bytes.size) return
        val last = lastSeq
        if (last >= 0) {
            // Distance forward from the last seq with wrap-around, e.g. 65535 → 0 gives 1.
            val d = (seq - last) and 0xFFFF
            if (d == 0 || d >= 0x8000) return
        }
        lastSeq = seq and 0xFFFF
        val n = try { dec.decode(bytes, offset, length, pcm, 0, FRAME_SAMPLES * 6, false) } catch (_: Throwable) { -1 }
        // A packet that fails to decode is skipped; the decoder keeps its state for the next one.
        if (n <= 0) return
        out.clear()
        out.asShortBuffer().put(pcm, 0, n)
        out.limit(n * 2)
        try {
            t.write(out, n * 2, AudioTrack.WRITE_BLOCKING)
        } catch (e: Throwable) {
            Log.w(tag, "write error", e)
        }
    }

    /** The next talker is a new stream: forget the last seq and start a fresh decoder. */
    @Synchronized
    fun resetForNewTalker() {
        lastSeq = -1
        if (track == null) return
        decoder = try { OpusDecoder(SAMPLE_RATE, 1) } catch (_: Throwable) { null }
    }

    /** Stops and releases the track; feed does nothing until the next start. */
    @Synchronized
    fun stop() {
        val t = track ?: return
        track = null; decoder = null; lastSeq = -1
        // Each call is wrapped separately, so a failing stop() still lets release() run.
        t.runCatching { pause() }
        t.runCatching { flush() }
        t.runCatching { stop() }
        t.runCatching { release() }
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL = AudioFormat.CHANNEL_OUT_MONO
        private const val FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /** 20ms frame (960 samples at 48kHz mono). */
        private const val FRAME_SAMPLES = 960
        private const val FRAME_BYTES = FRAME_SAMPLES * 2

        /**
         * A voice-call stream track for 48 kHz mono 16-bit PCM with room for at least [frames]
         * 20 ms frames (also used by AudioMsgPlayer); null when it does not initialise.
         */
        internal fun openVoiceTrack(frames: Int): AudioTrack? {
            val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL)
                    .setEncoding(FORMAT)
                    .build())
                .setBufferSizeInBytes(maxOf(minBuf, FRAME_BYTES * frames))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            if (t.state != AudioTrack.STATE_INITIALIZED) {
                Log.w("ReceiverEngine", "AudioTrack init failed")
                t.release()
                return null
            }
            return t
        }
    }
}
