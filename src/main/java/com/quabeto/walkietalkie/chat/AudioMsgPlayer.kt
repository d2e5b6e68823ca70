package com.quabeto.walkietalkie.chat

import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.quabeto.walkietalkie.audio.ReceiverEngine
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays one voice message (PTTA file) at a time on its own thread.
 *
 * The state callback runs on the main thread: progress 0..1 about every [REPORT_MS] while
 * playing, then once with done=true when the message ends or is stopped. [activeMsgId] is
 * already cleared when the done callback runs, so the callback may start the next message.
 */
object AudioMsgPlayer {
    private const val TAG = "AudioMsgPlayer"
    private const val SAMPLE_RATE = 48000
    private const val FRAME_SAMPLES = 960
    private const val FRAME_MS = OpusFile.FRAME_MS
    /** Frames written ahead of real time, so the track never runs dry. */
    private const val LEAD_FRAMES = 5
    private const val REPORT_MS = 150L

    /** Id of the message playing now; null when idle. */
    @Volatile var activeMsgId: String? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var onState: ((msgId: String, progress: Float, done: Boolean) -> Unit)? = null
    @Volatile private var current: Playback? = null

    /** One play of one message; [stopped] ends its thread, [progress] is the last one reported. */
    private class Playback(val msgId: String) {
        @Volatile var stopped = false
        @Volatile var progress = 0f
    }

    /** Replaces the state callback; null clears it (e.g. when the screen goes away). */
    fun setOnState(cb: ((msgId: String, progress: Float, done: Boolean) -> Unit)?) { onState = cb }

    /** Stops any current playback, then plays [msg]. */
    fun play(msg: ChatMsg) {
        stop()
        val p = Playback(msg.messageId)
        synchronized(this) { current = p; activeMsgId = msg.messageId }
        Thread({ playLoop(p, File(msg.audioLocalPath)) }, "ptt-msg-play").apply { isDaemon = true; start() }
    }

    /** Stops the current playback; its done callback follows on the main thread. */
    fun stop() {
        val p = synchronized(this) {
            val c = current ?: return
            current = null; activeMsgId = null
            c.stopped = true
            c
        }
        main.post { onState?.invoke(p.msgId, p.progress, true) }
    }

    /** Live talk takes the audio: stop playback (same as [stop]). */
    fun stopForLiveTalk() = stop()

    private fun playLoop(p: Playback, file: File) {
        var track: AudioTrack? = null
        try {
            val frames = OpusFile.readFrames(file)
            val total = frames.size
            if (total > 0) {
                val t = ReceiverEngine.openVoiceTrack(LEAD_FRAMES + 3) ?: return
                track = t
                val dec = OpusDecoder(SAMPLE_RATE, 1)
                val pcm = ShortArray(FRAME_SAMPLES * 6)
                val out = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
                val durMs = total.toLong() * FRAME_MS
                t.play()
                val t0 = System.nanoTime()
                // The first report goes out at once, so the row highlights as playback starts.
                var lastReport = -REPORT_MS
                fun elapsedMs() = (System.nanoTime() - t0) / 1_000_000
                // Sleeps in short steps until [untilMs] after t0, reporting progress on the way.
                fun waitUntil(untilMs: Long) {
                    while (!p.stopped) {
                        val now = elapsedMs()
                        if (now - lastReport >= REPORT_MS) {
                            lastReport = now
                            p.progress = (now.toFloat() / durMs).coerceIn(0f, 1f)
                            val prog = p.progress
                            main.post { if (current === p) onState?.invoke(p.msgId, prog, false) }
                        }
                        if (now >= untilMs) return
                        Thread.sleep(minOf(untilMs - now, 20L))
                    }
                }
                for ((i, f) in frames.withIndex()) {
                    // Pacing by the clock as well as by the blocking write keeps progress real time
                    // where write returns at once.
                    waitUntil((i - LEAD_FRAMES).toLong() * FRAME_MS)
                    if (p.stopped) break
                    val n = try { dec.decode(f, 0, f.size, pcm, 0, pcm.size, false) } catch (_: Throwable) { -1 }
                    // A frame that fails to decode is skipped.
                    if (n <= 0) continue
                    out.clear()
                    out.asShortBuffer().put(pcm, 0, n)
                    out.limit(n * 2)
                    t.write(out, n * 2, AudioTrack.WRITE_BLOCKING)
                }
                // Lets the frames still in the track play out.
                waitUntil(durMs)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "play error", e)
        } finally {
            track?.runCatching { pause() }
            track?.runCatching { flush() }
            track?.runCatching { stop() }
            track?.runCatching { release() }
            // A natural end clears the state on the main thread; after stop() it is already done.
            if (!p.stopped) main.post {
                val ended = synchronized(this) {
                    if (current !== p) false else { current = null; activeMsgId = null; true }
                }
                if (ended) { p.progress = 1f; onState?.invoke(p.msgId, 1f, true) }
            }
        }
    }
}
