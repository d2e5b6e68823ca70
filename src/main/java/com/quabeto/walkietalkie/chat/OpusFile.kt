/*
 * Reads and writes an audio container in which each frame is a big-endian two-byte length followed
 * by that many payload bytes, with no header or index. readFrames and frameCount walk the same
 * layout. Both stop at the first length outside 1..4096 or at the first frame that cannot be read
 * whole, so a cut-off tail is dropped silently. write builds a whole file in one pass, while
 * Writer appends frames one at a time: start must come before writeFrame, and finish closes the
 * stream and deletes the file on failure.
 */
package com.quabeto.walkietalkie.chat

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * PTTA 文件：容器 = 一串带 2 字节前缀的 Opus 包：
 *   每帧：[2B 帧长 uint16 BE][N 字节 Opus 包]，帧时长固定 20ms。
 *   **文件总时长 = 帧数 × 20ms**。
 */
object OpusFile {
    /** 单帧时长（ms） */
    const val FRAME_MS = 20

    /** PTTA 文件扩展名 */
    const val EXT = "ptta"

    /** 读取 [path] 全部帧（空文件/损坏返回已读到的帧）。 */
    fun readFrames(path: File): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(path))).use { din ->
                while (true) {
                    val n = din.readUnsignedShort()
                    if (n <= 0 || n > 4096) break // 非法长度视为文件尾（容忍尾部半包）
                    val f = ByteArray(n)
                    din.readFully(f)
                    out.add(f)
                }
            }
        } catch (_: Throwable) { // EOF(EOFException) / 半包 均视为正常结束
        }
        return out
    }

    /** 帧数（= 总时长毫秒 / FRAME_MS）。 */
    fun frameCount(path: File): Int {
        var n = 0
        // 4096 bytes is always enough, because any length above 4096 ends the loop before this
        // buffer is used; each payload overwrites the last and is thrown away.
        val skip = ByteArray(4096)
        try {
            DataInputStream(BufferedInputStream(FileInputStream(path))).use { din ->
                while (true) {
                    val len = din.readUnsignedShort()
                    if (len <= 0 || len > 4096) break
                    // readFully, not skipBytes: skipping may run past the end, counting a torn frame.
                    din.readFully(skip, 0, len)
                    n++
                }
            }
        } catch (_: Throwable) {
        }
        return n
    }

    /** 一次性写完整文件。 */
    fun write(path: File, frames: List<ByteArray>): Boolean {
        return try {
            path.parentFile?.mkdirs()
            DataOutputStream(BufferedOutputStream(FileOutputStream(path))).use { out ->
                for (f in frames) {
                    // The size is written as a 16-bit prefix to match what the readers parse, and
                    // the readers stop at any size above 4096.
                    out.writeShort(f.size)
                    out.write(f)
                }
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 录音时逐帧写入 PTTA 容器。已写入磁盘的帧构成有效前缀，
     * readFrames 会自然截断到最后一个完整帧。
     */
    class Writer(private val path: File) {
        /**
         * This is null before start and after finish, so writeFrame silently does nothing in
         * either state.
         */
        private var out: DataOutputStream? = null

        /** 打开文件准备逐帧写；失败返回 false。 */
        fun start(): Boolean {
            return try {
                path.parentFile?.mkdirs()
                out = DataOutputStream(BufferedOutputStream(FileOutputStream(path)))
                true
            } catch (_: Throwable) {
                false
            }
        }

        /** 追加一个 Opus 帧（容器的 [len 2B][payload]）。失败不抛（本帧缺失，后续继续尽力）。 */
        fun writeFrame(payload: ByteArray) {
            val o = out ?: return
            try {
                o.writeShort(payload.size)
                o.write(payload)
            } catch (_: Throwable) {
            }
        }

        /** flush 并关闭。[success]=false 时删除文件。 */
        fun finish(success: Boolean) {
            try {
                // use closes the stream after the flush, which pushes buffered frames to disk; an
                // exception from flushing or closing is ignored.
                out?.use { it.flush() }
            } catch (_: Throwable) {
            }
            out = null
            if (!success) runCatching { if (path.exists()) path.delete() }
        }
    }
}
