package com.quabeto.walkietalkie.chat

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File

/**
 * Waveform of a PTTA file for the message bubble: per-frame RMS, bucketed into [BARS] bars and
 * scaled so the loudest bar is 1.
 */
object AudioWave {
    /** Bars per wave; a file with fewer frames gets one bar per frame. */
    private const val BARS = 40
    /** 48kHz mono, 20ms frames (as MicSender). */
    private const val SAMPLE_RATE = 48000
    private const val FRAME_SAMPLES = 960
    /** Smallest bar, so silence still draws a thin line of bars. */
    private const val FLOOR = 0.05f
    /** RMS of -60 dBFS: a file whose loudest bar is quieter than this is drawn as silence. */
    private const val SILENCE_RMS = 0.001f

    /**
     * Decodes every frame of [file] and returns the bars (0..1), or null when no frame decodes
     * (empty, missing or corrupt file); callers then drop the burst.
     */
    fun compute(file: File): FloatArray? {
        val frames = OpusFile.readFrames(file)
        if (frames.isEmpty()) return null
        // One decoder for the whole file, so each frame decodes with its predecessors' state.
        val dec = try { OpusDecoder(SAMPLE_RATE, 1) } catch (_: Throwable) { return null }
        // Room for the longest Opus packet (120ms); the file holds 20ms frames.
        val pcm = ShortArray(FRAME_SAMPLES * 6)
        val rms = ArrayList<Float>(frames.size)
        for (f in frames) {
            val n = try { dec.decode(f, 0, f.size, pcm, 0, pcm.size, false) } catch (_: Throwable) { -1 }
            // A frame that fails to decode adds no bar value.
            if (n <= 0) continue
            var sum = 0.0
            for (i in 0 until n) sum += pcm[i].toDouble() * pcm[i]
            rms += (Math.sqrt(sum / n) / 32768.0).toFloat()
        }
        if (rms.isEmpty()) return null
        val count = minOf(BARS, rms.size)
        // Bar i averages frames [i*n/count, (i+1)*n/count), so every frame lands in exactly one bar.
        val bars = FloatArray(count) { i ->
            val from = i * rms.size / count
            val to = (i + 1) * rms.size / count
            var s = 0f
            for (j in from until to) s += rms[j]
            s / (to - from)
        }
        // The loudest bar becomes 1, unless the whole file is near silence (codec noise only).
        val max = maxOf(bars.maxOrNull() ?: 0f, SILENCE_RMS)
        for (i in bars.indices) bars[i] = (bars[i] / max).coerceIn(FLOOR, 1f)
        return bars
    }
}
