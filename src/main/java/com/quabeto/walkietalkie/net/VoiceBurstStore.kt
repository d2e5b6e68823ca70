/*
 * Records three kinds of voice bursts into files obtained from ChatStore.beginBurst: the user's
 * own transmission, a remote talker's transmission, and a replay streamed by the server. Each kind
 * has its own file and writer or stream fields. A begin call first clears any unfinished burst of
 * the same kind, frames are written only while the writer is set, and finalize or discard nulls
 * the fields before closing the file. On finalize a waveform is computed, a chat message is stored
 * through ChatStore.finishBurst, and the message is posted with onMain. Env is read at each step,
 * so terminal and left flags count at the time a burst ends.
 */
package com.quabeto.walkietalkie.net

import com.quabeto.walkietalkie.chat.AudioWave
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.chat.OpusFile
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * 音频 / 重放 突发侧资源封装。持有自己的 writer / file / replay out，外部只能通过 begin/finalize/discard
 * 接口操作。
 */
internal class VoiceBurstStore(
    private val env: Env,
    /** 把工作 [block] 切回主线程执行 */
    private val onMain: (() -> Unit) -> Unit,
    /** 把聊天消息回调给调用方 */
    private val onChatMessage: (ChatMsg) -> Unit,
    /** 自发消息的服务器时间回填（消息 id, ms） */
    private val onChatMessageTime: (String, Long) -> Unit,
    /** replay 状态变化通知 */
    private val onReplayingChanged: (Boolean) -> Unit
) {

    /** 本类使用的环境信息 */
    interface Env {
        val groupKey: Int
        val channelId: String
        val myClientId: String
        val myNickname: String
        /**
         * Used as the owner flag on self-burst messages; ownerClientId is compared with the replay
         * client id instead.
         */
        val amOwner: Boolean
        val ownerClientId: String
        /** 进入终态时 finalize 流程要丢弃而非入库 */
        val terminal: Boolean
        /**
         * Only endSelf reads this; when true the self burst is deleted instead of stored.
         */
        val userLeft: Boolean
        /** App 当前是否在前台（决定消息是 listened 还是 heard） */
        val appForeground: Boolean
    }

    // ── 自发突发 ──────────────────────────────────────────
    private var selfFile: File? = null
    private var selfWriter: OpusFile.Writer? = null
    /**
     * Empty means no stored self message is waiting for a server time. finalizeSelf sets it and
     * applySelfServerTs consumes it once.
     */
    private var lastSelfMsgId: String = ""

    // ── 远端突发 ──
    private var remoteTalker = 0L
    private var remoteTalkerCid = ""
    /**
     * The nickname is captured at begin, so the stored message keeps the name given when the
     * talker started.
     */
    private var remoteTalkerNickAtStart = ""
    private var remoteFile: File? = null
    private var remoteWriter: OpusFile.Writer? = null
    private var remoteIsOwner = false

    // ── 重放突发 ──
    private var replayFile: File? = null
    private var replayOut: DataOutputStream? = null
    private var replayCid = ""
    private var replayNick = ""
    private var replayEndMs = 0L
    private var replayStartMs = 0L
    private var replayIsOwner = false

    /**
     * Returns 0 while no remote burst is recording.
     */
    fun remoteTalkerSessionId(): Long = remoteTalker

    // ─── 自发突发 ─────────────────────────────────────
    /** 丢弃旧的自发突发，为新的自发突发创建文件和 writer */
    fun beginSelf() {
        // This returns before discardSelf, so an earlier self burst is left untouched in this
        // case.
        if (env.terminal || env.channelId.isEmpty()) return
        discardSelf()
        val f = ChatStore.beginBurst(env.channelId)
        val w = OpusFile.Writer(f)
        // If the writer fails to start, the empty file is removed and the fields stay null, so
        // selfFrame drops every frame.
        if (!w.start()) {
            try { f.delete() } catch (_: Throwable) {}
            return
        }
        selfFile = f; selfWriter = w
    }

    fun selfFrame(payload: ByteArray) {
        selfWriter?.writeFrame(payload)
    }

    fun endSelf() {
        if (env.terminal || env.userLeft) { discardSelf(); return }
        finalizeSelf()
    }

    /** 收尾 selfWriter 并入库；波形计算失败 → 删文件 */
    private fun finalizeSelf() {
        val w = selfWriter; val f = selfFile
        // The fields are cleared first, so a second call or a late frame finds nothing.
        selfWriter = null; selfFile = null
        if (w == null || f == null) return
        w.finish(true)
        val wave = AudioWave.compute(f)
        // A file with no computable waveform is deleted and produces no message.
        if (wave == null) { try { f.delete() } catch (_: Throwable) {}; return }
        val msg = ChatStore.finishBurst(f, env.channelId, env.groupKey,
            env.myClientId, env.myNickname, env.amOwner, true, wave, ok = true)
        if (msg != null) {
            // Only the newest id is kept; it overwrites any id that never got its server time.
            lastSelfMsgId = msg.messageId
            onMain { onChatMessage(msg) }
        }
    }

    fun discardSelf() {
        val w = selfWriter; val f = selfFile
        selfWriter = null; selfFile = null
        w?.finish(false)
        f?.let { try { it.delete() } catch (_: Throwable) {} }
    }

    fun applySelfServerTs(serverMs: Long) {
        if (lastSelfMsgId.isEmpty()) return
        val id = lastSelfMsgId
        lastSelfMsgId = ""
        // The callback runs only when ChatStore reports that the timestamp was updated.
        if (ChatStore.updateServerTs(id, serverMs)) {
            onMain { onChatMessageTime(id, serverMs) }
        }
    }

    // ─── 远端突发 ──────────────
    /**
     * talker 开口时调用：先丢弃上一个未完成的 writer；cid / nick 为空、终态或无频道时不录。
     */
    fun beginRemote(talker: Long, cid: String, nick: String, owner: Boolean) {
        val oldW = remoteWriter; val oldF = remoteFile
        // State is reset before the checks, so a rejected begin still leaves no remote burst
        // active.
        remoteTalker = 0L; remoteWriter = null; remoteFile = null
        // 旧 in-flight 半截：丢弃而非入库
        oldW?.finish(false)
        if (oldF != null) try { oldF.delete() } catch (_: Throwable) {}
        if (cid.isEmpty() || nick.isEmpty()) return
        if (env.terminal || env.channelId.isEmpty()) return
        val f = ChatStore.beginBurst(env.channelId)
        val w = OpusFile.Writer(f)
        if (!w.start()) { try { f.delete() } catch (_: Throwable) {}; return }
        remoteTalker = talker; remoteTalkerCid = cid; remoteTalkerNickAtStart = nick
        remoteIsOwner = owner; remoteFile = f; remoteWriter = w
    }

    fun remoteFrame(payload: ByteArray) { remoteWriter?.writeFrame(payload) }

    fun finalizeRemote(talker: Long, serverMs: Long = 0L) {
        // An end for another talker is ignored. For example, after beginRemote(7, ...),
        // finalizeRemote(9) returns and talker 7 keeps recording.
        if (remoteTalker != talker) return
        val w = remoteWriter; val f = remoteFile
        remoteWriter = null; remoteFile = null; remoteTalker = 0L
        if (w == null || f == null) return
        w.finish(true)
        val wave = AudioWave.compute(f)
        if (wave == null) { try { f.delete() } catch (_: Throwable) {}; return }
        // The message is stored as "heard" when the app is in the foreground and "listened"
        // otherwise.
        val msg = ChatStore.finishBurst(f, env.channelId, env.groupKey,
            remoteTalkerCid, remoteTalkerNickAtStart, remoteIsOwner, false, wave, ok = true,
            recvState = if (env.appForeground) "heard" else "listened",
            serverTs = serverMs)
        if (msg != null) {
            onMain { onChatMessage(msg) }
        }
    }

    fun discardRemote() {
        val w = remoteWriter; val f = remoteFile
        remoteWriter = null; remoteFile = null; remoteTalker = 0L
        w?.finish(false)
        f?.let { try { it.delete() } catch (_: Throwable) {} }
    }

    // ─── 重放突发 ────────────────────────────────────
    fun onReplayBegin(obj: JSONObject) {
        discardReplay()
        if (env.terminal) return
        if (env.channelId.isEmpty()) return
        val f = ChatStore.beginBurst(env.channelId)
        // If the stream cannot be opened, the file is deleted, and discardReplay has already left
        // the replay fields empty.
        val out = try { DataOutputStream(BufferedOutputStream(FileOutputStream(f))) } catch (e: Throwable) {
            try { f.delete() } catch (_: Throwable) {}; return
        }
        replayFile = f; replayOut = out
        replayCid = obj.optString("replay_client_id", "")
        replayNick = obj.optString("replay_nickname", "")
        replayEndMs = obj.optLong("replay_end_ms", 0)
        // A missing or non-positive end time falls back to the current time.
        if (replayEndMs <= 0L) replayEndMs = System.currentTimeMillis()
        replayStartMs = obj.optLong("replay_start_ms", 0)
        // The owner flag is set only for a non-empty cid equal to ownerClientId.
        replayIsOwner = replayCid.isNotEmpty() && replayCid == env.ownerClientId
        // This is called on the caller's thread, not through onMain.
        onReplayingChanged(true)
    }

    fun onReplayEnd(@Suppress("UNUSED_PARAMETER") obj: JSONObject) {
        val out = replayOut; val f = replayFile
        replayOut = null; replayFile = null
        // Listeners are told false even when no replay was active.
        onReplayingChanged(false)
        // use closes the stream after flushing, so the file is complete before it is read.
        try { out?.use { it.flush() } } catch (_: Throwable) {}
        if (f == null) return
        if (env.terminal) { try { f.delete() } catch (_: Throwable) {}; resetReplayMeta(); return }
        val frames = OpusFile.frameCount(f)
        // A replay that delivered no frames is deleted.
        if (frames <= 0) { try { f.delete() } catch (_: Throwable) {}; resetReplayMeta(); return }
        val wave = AudioWave.compute(f)
        if (wave == null) { try { f.delete() } catch (_: Throwable) {}; resetReplayMeta(); return }
        // tsCreate is the end time, and the server time is the start time if positive, otherwise
        // the end time. For example, start 0 and end 5000 give 5000 for both.
        val msg = ChatStore.finishBurst(f, env.channelId, env.groupKey,
            replayCid, replayNick, replayIsOwner, false, wave, ok = true,
            recvState = "unheard",
            tsCreate = replayEndMs, serverTs = if (replayStartMs > 0L) replayStartMs else replayEndMs)
        // Metadata is reset only after finishBurst has read it.
        resetReplayMeta()
        if (msg != null) onMain { onChatMessage(msg) }
    }

    private fun resetReplayMeta() {
        replayCid = ""; replayNick = ""; replayEndMs = 0L; replayStartMs = 0L; replayIsOwner = false
    }

    fun discardReplay() {
        val out = replayOut; val f = replayFile
        replayOut = null; replayFile = null
        onReplayingChanged(false)
        try { out?.use { it.flush() } } catch (_: Throwable) {}
        f?.let { try { it.delete() } catch (_: Throwable) {} }
        resetReplayMeta()
    }

    /** 非 replay 帧返回 false；replay 帧去掉 4 字节 magic 后写入，replayOut 不在时静默丢弃 */
    fun appendReplayChunk(bytes: ByteArray): Boolean {
        if (!isReplayChunk(bytes)) return false
        val out = replayOut ?: return true
        // The data is written from offset 4 with length size minus 4, so a chunk of exactly 4
        // bytes writes nothing.
        try { out.write(bytes, 4, bytes.size - 4) } catch (_: Throwable) {}
        return true
    }

    private fun isReplayChunk(b: ByteArray): Boolean {
        // A chunk shorter than four bytes cannot hold the magic prefix.
        if (b.size < 4) return false
        val m = Proto.REPLAY_MAGIC
        return b[0] == m[0] && b[1] == m[1] && b[2] == m[2] && b[3] == m[3]
    }
}
