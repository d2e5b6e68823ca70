/*
 * Records mono 16-bit microphone audio at 48 kHz in 20 ms blocks on a daemon thread and encodes
 * each block with Opus. Each packet gets a session id and a 16-bit sequence number and is passed
 * to sendFrame. Optional callbacks receive a 0..1 level and a copy of the bare Opus payload. start
 * and stop flip a shared AtomicBoolean that the loop polls, and the loop itself releases the
 * recorder when it ends.
 */
package com.quabeto.walkietalkie.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.quabeto.walkietalkie.net.Proto
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 说话流采集端：
 *   VOICE_COMMUNICATION 麦克风 → Opus 编码 → sendFrame 发送。
 * 帧格式 = [sessionId: u32BE][seq: u16BE][opus data]。
 *
 * 编码器：48kHz 单声道、20ms 帧（FRAME_SAMPLES=960）。
 *
 * 独立后台线程做采集+编码；循环结束、初始化失败或出错时都会 stop()+release()。
 */
class MicSender(
    private val sessionId: Long,
    private val sendFrame: (ByteArray) -> Unit,
    /** 麦克风实时音量回调（0..1），每帧调用一次。 */
    private val level: ((Float) -> Unit)? = null,
    /** 编好的单段 Opus 帧回调。在编码线程内触发；传出的 ByteArray 是副本，调用方可异步写。 */
    private val onFrame: ((ByteArray) -> Unit)? = null,
) {
    private val tag = "MicSender"
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    fun start() {
        // A second start while already running returns without creating another thread.
        if (!running.compareAndSet(false, true)) return
        thread = Thread({ captureLoop() }, "ptt-mic").apply { isDaemon = true; start() }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        try {
            // Waits at most 1000 ms for the loop to finish; an interrupt during the wait is
            // ignored.
            thread?.join(1000)
        } catch (e: InterruptedException) {
        }
        thread = null
    }

    @SuppressLint("MissingPermission")
    private fun captureLoop() {
        var rec: AudioRecord? = null
        try {
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT)
            // A negative result is an error code, so the thread exits without recording.
            if (minBuf <= 0) return
            // 内核 buffer 至少两帧。
            val bufSize = maxOf(minBuf * 2, FRAME_BYTES * 2)
            rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL, FORMAT, bufSize
            )
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(tag, "AudioRecord init failed")
                return
            }

            val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                setBitrate(Proto.OPUS_BITRATE)
                setComplexity(5)
                setUseVBR(true)
                setUseDTX(false)
                setUseInbandFEC(false)
            }

            val pcm = ShortArray(FRAME_SAMPLES)
            // Opus 输出缓冲
            val opus = ByteArray(1500)
            var seq = 0

            rec.startRecording()
            while (running.get()) {
                var filled = 0
                // A read may return fewer samples than asked, so the loop fills the frame from the
                // offset reached. A zero or negative return sleeps 2 ms and retries.
                while (filled < FRAME_SAMPLES && running.get()) {
                    val n = rec.read(pcm, filled, FRAME_SAMPLES - filled)
                    if (n <= 0) { if (running.get()) Thread.sleep(2); continue }
                    filled += n
                }
                // If stopped mid-frame, the partial frame is dropped without being encoded.
                if (!running.get()) break
                // 填满一帧才编码
                val n = encoder.encode(pcm, 0, FRAME_SAMPLES, opus, 0, opus.size)
                // When the encoder produces nothing, the frame is skipped and seq is not advanced.
                if (n <= 0) continue
                level?.let {
                    var sum = 0.0
                    for (s in pcm) sum += s.toDouble() * s
                    // Worked values: silence gives about -80 dB, which maps to 0. An rms of 0.01
                    // gives -40 dB, so (20/55) ≈ 0.36. Near full scale, about 0 dB, the result
                    // clamps to 1.
                    val rms = Math.sqrt(sum / FRAME_SAMPLES) / 32768.0
                    val db = 20 * Math.log10(rms + 1e-4)                 // ≈ [-80, 0] dBFS
                    it(((db + 60) / 55).coerceIn(0.0, 1.0).toFloat())    // -60dB→0, -5dB→1
                }
                // ByteBuffer defaults to big-endian, which gives the u32BE and u16BE header
                // fields.
                val frame = ByteBuffer.allocate(Proto.AUDIO_HEADER_SIZE + n)
                // Only the low 32 bits of sessionId are written.
                frame.putInt(sessionId.toInt())
                frame.putShort(seq.toShort())
                frame.put(opus, 0, n)
                sendFrame(frame.array())
                onFrame?.invoke(opus.copyOf(n))
                // Wraps from 65535 back to 0.
                seq = (seq + 1) and 0xFFFF
            }
        } catch (e: Throwable) {
            // 捕获 Throwable：录音/编码中的 Error 也只记录日志，线程正常收尾。
            Log.e(tag, "capture error", e)
        } finally {
            // Each call sits in its own runCatching, so a failing stop (for example when recording
            // never started) does not prevent release.
            rec?.runCatching { stop() }
            rec?.runCatching { release() }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /** 20ms 帧（48kHz 单声道 960 采样）。 */
        private const val FRAME_SAMPLES = 960
        /**
         * 960 samples at 2 bytes each.
         */
        private const val FRAME_BYTES = FRAME_SAMPLES * 2
    }
}
