/*
 * Runs a single push-to-talk channel session over one OkHttp WebSocket: connect() resets state and
 * opens the socket, the open callback sends join_channel, and the join_result either moves the
 * session to READY or ends it. Socket events, timers and actions such as leave and requestTalk are
 * queued on the single-thread executor ex. Socket events are ignored unless they come from the
 * socket currently held in ws, so replacing ws is how an old connection is cut off. Inbound text
 * frames are dispatched by type to handlers that update the public volatile fields, the member
 * roster, the voice store and the management queue, and then notify the listener on the main
 * thread. Binary frames go first to history replay and otherwise to live audio. Dropped
 * connections lead to backoff reconnects that may resume the previous session id, while kicks,
 * dissolutions, a manual leave or exhausted retries set terminal and stop reconnecting.
 */
package com.quabeto.walkietalkie.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.quabeto.walkietalkie.BuildConfig
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.audio.MicSender
import com.quabeto.walkietalkie.audio.ReceiverEngine
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.data.ServerConfig
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 进程内唯一的“频道会话”状态机。
 *
 * 生命周期：connect() → JOINING → READY；断线后按指数退避（1/2/4/8s，最多 8 次）进入
 * RECONNECTING 重连，进入 ENDED 后不再重连。
 * 所有状态变更与 OkHttp 回调都经 [ex] 串行执行，并且只处理当前持有的那个 WebSocket 的事件。
 */
object PttSession {

    private const val TAG = "PttSession"

    /**
     * scheduleReconnect ends the session with CONN_FAILED when it is called after this many
     * attempts in a row. The counter is reset to 0 only by a successful join_result or by
     * connect/restartConnection.
     */
    private const val MAX_RECONNECT_ATTEMPTS = 8
    private const val RECONNECT_MAX_DELAY_MS = 8000L

    /**
     * The same code is checked in two places: as a join_result failure code and as the code of an
     * error frame (see handleText).
     */
    private const val CODE_SESSION_EXPIRED = 1012

    /**
     * Measured from onOpen (or from a re-sent full join). If READY is not reached by then, the
     * watchdog cancels the socket and backs off.
     */
    private const val JOIN_TIMEOUT_MS = 15_000L

    // ---------------- 类型 / 快照 ----------------

    data class Member(
        val sessionId: Long,
        val nickname: String,
        val role: String,
        val muted: Boolean,
        val reconnecting: Boolean,
        val isSelf: Boolean,
        val clientId: String = "",
        val joinedAt: Long = 0L,
        val presence: String = "offline",
        /** 是否已被踢出。 */
        val kicked: Boolean = false,
    )

    /**
     * IDLE only before the first connect or after resetForNextJoin. JOINING is used for the first
     * join of a connect and RECONNECTING for every later socket. ENDED is final until the next
     * connect.
     */
    enum class ConnState { IDLE, CONNECTING, JOINING, READY, RECONNECTING, ENDED }

    // ---------------- 持久引用 / 状态 ----------------

    private val main = Handler(Looper.getMainLooper())
    // 串行化所有状态变更 + OkHttp 回调，杜绝多线程竞态。
    private val ex = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ptt-session").apply { isDaemon = true }
    }

    /**
     * A read timeout of 0 means OkHttp never times out reads on the long-lived socket. Liveness
     * instead comes from the 10 s WebSocket pings and the application heartbeat.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        // pingInterval 保持连接活性。
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()

    // ---- 可恢复上下文（跨 activity 销毁存活） ----
    private var serverUrl: String = ""
    /**
     * Set by connect and then overwritten by join_result's channel_id when present. isRecoverable
     * and the voice Env read it live.
     */
    @Volatile var channelId: String = ""
        private set
    private var myClientId: String = ""
    @Volatile var myNickname: String = ""
        private set
    @Volatile var myRole: String = "member"
        private set
    @Volatile var myMuted: Boolean = false
        private set
    @Volatile var ownerClientId: String = ""
        private set
    @Volatile var channelAnnouncement: String = ""   // 频道公告文本（可为空串）
        private set
    @Volatile var channelAnnouncementBy: String = ""
        private set
    @Volatile var channelAnnouncementTs: Long = 0L
        private set
    /**
     * Kept at 1 or above by handleJoinResult and reset to 1 by resetForNextJoin. It is used as the
     * chat group key only when no dissolve epoch was sent.
     */
    @Volatile var channelLife: Int = 1
        private set
    /** 解散纪元；join_result 未下发 channel_dissolve_epoch 时为 null，聊天分组改用 [channelLife]。 */
    @Volatile private var channelDissolveEpoch: Int? = null

    /** 本端 UI 是否在前台；READY 时同步给服务端。 */
    @Volatile var appForeground: Boolean = true
        private set

    /** 是否正在接收历史语音回放（由 [voice] 维护）。 */
    @Volatile var replayingHistory: Boolean = false
        private set

    /**
     * Kept after connect so that every reconnect can resend it in join_channel.
     */
    private var password: String = ""
    /** 本地已离开/已终结的标记，阻止后续重连。 */
    @Volatile private var userLeft: Boolean = false
    /** 为 true 时不自动重进频道：主动离开、被踢或频道解散时置位，connect 时清零。 */
    var suppressAutoRejoin: Boolean = false
    private var restoreRequested: Boolean = false   // 下次 handleOpen 是否带 sessionId 恢复

    // ---- 连接态 ----
    @Volatile var connState: ConnState = ConnState.IDLE
        private set
    @Volatile var mySessionId: Long = 0
        private set
    @Volatile private var sessionAlive: Boolean = false   // 是否持有有效 sessionId
    /**
     * Taken from join_result deadline_ms, 0 when absent. It is cleared only by resetForNextJoin.
     */
    @Volatile var deadlineMs: Long = 0
        private set
    /**
     * 0 means no remote talker is locked. Set by talk_granted, by a join_result that names a
     * talker, or by the first audio frame from an unknown sid. Cleared only by the matching
     * talk_end.
     */
    @Volatile var remoteTalkerSessionId: Long = 0
        private set
    @Volatile var remoteTalkerNickname: String = ""
        private set
    @Volatile var amTalking: Boolean = false
        private set
    /**
     * Left null until the session ends. handleJoinResult's failure branch dereferences it with !!
     * only after assigning it on the same path.
     */
    @Volatile var endReason: EndReason? = null
        private set
    @Volatile private var terminal: Boolean = false   // 已终结，禁止再重连

    /** 频道非空且处于连接/加入/就绪/重连状态时为 true。 */
    val isRecoverable: Boolean
        get() = channelId.isNotEmpty() &&
            setOf(ConnState.CONNECTING, ConnState.JOINING, ConnState.READY, ConnState.RECONNECTING).contains(connState)

    /**
     * The only socket whose callbacks are processed. Every path that drops a connection sets this
     * to null before or while closing, so late events from the old socket fail the identity check
     * in wsListener.
     */
    private var ws: WebSocket? = null
    /**
     * True from connect until the first join_result is handled. openSocket uses it to pick JOINING
     * over RECONNECTING, and join failures use it to decide between the connect callback and
     * listener.onEnded.
     */
    private var firstJoin: Boolean = false
    /**
     * Counts consecutive scheduled reconnects and drives the backoff delay.
     */
    private var reconnectAttempt: Int = 0
    // 挂起的重连任务；持有句柄以便 leave/终结时取消
    private var reconnectTask: ScheduledFuture<*>? = null
    // join watchdog：发出 join_channel 后超时仍未 READY → 退避重连
    private var joinWatchdog: ScheduledFuture<*>? = null
    /**
     * Written only on the main thread (see setListener). It is read from both ex and main, and its
     * callbacks are always wrapped in onMain.
     */
    private var listener: Listener? = null
    /**
     * Single-use: each path that reports a join outcome takes it and sets it to null on the main
     * thread, so the connect caller is answered at most once per connect.
     */
    private var pendingJoinResult: ((Boolean, Int, String) -> Unit)? = null

    // ---------------- 心跳 (HeartbeatController) ----------------
    private val hb = HeartbeatController(
        dispatch = { task -> ex.execute(task) },
        schedule = { task, initial, period ->
            ex.scheduleAtFixedRate(task, initial, period, TimeUnit.SECONDS)
        },
        isReady = { connState == ConnState.READY },
        isTerminal = { terminal },
        isUserLeft = { userLeft },
        sendHeartbeat = {
            val s = ws
            if (s != null) {
                try {
                    s.send(Proto.heartbeat().toString())
                    // The timestamp and counter change only when send returned without throwing. A
                    // failed send leaves the diagnostics untouched.
                    lastHbSentAtMs = System.currentTimeMillis()
                    hbSentCount++
                } catch (_: Throwable) { }
            }
        },
        connState = { connState },
        channelEmpty = { channelId.isEmpty() },
        markClosed = { reason -> handleSocketClosed(0, reason) },
        doReconnect = { scheduleReconnect() },
        startAlarm = { ensureBackgroundListening() }
    )

    // ---- 心跳诊断 ----
    /** 最近一次成功发出 heartbeat 的时间戳（ms）。 */
    @Volatile var lastHbSentAtMs: Long = 0
        private set
    /** 最后一条入站文本消息的时间戳（ms）。 */
    @Volatile var lastRxAtMs: Long = 0
        private set
    /** 入站文本消息总数。 */
    @Volatile var rxCount: Int = 0
        private set
    @Volatile var hbSentCount: Int = 0
        private set

    /** 最近一帧录音强度；UI 轮询。 */
    @Volatile var voiceLevel: Float = 0f
        private set

    // ---- 组件 ----
    private var sender: MicSender? = null
    /**
     * A single receiver instance is reused across sessions; it is started on READY and stopped on
     * leave, end, expiry or reset.
     */
    private val receiver = ReceiverEngine()

    // ---- 成员表 ----
    private val roster = MemberRoster()

    // =========================================================================
    // 管理操作（踢人/禁言/角色等）的发送与回执由 MgmtRetryQueue 处理。
    // =========================================================================
    private val mgmt = MgmtRetryQueue(
        exec = { task -> ex.execute(task) },
        send = { line -> try { ws?.send(line) } catch (_: Throwable) { } },
        canSend = { !terminal && connState == ConnState.READY && ws != null },
        schedule = { task, delayMs -> ex.schedule(task, delayMs, TimeUnit.MILLISECONDS) },
        onMain = { r -> onMain(r) }
    )

    // =========================================================================
    // 语音记录 (VoiceBurstStore)：groupKey 等由 Env 现取 PttSession 状态。
    // =========================================================================
    private val voice = VoiceBurstStore(
        env = object : VoiceBurstStore.Env {
            // Every Env property is a getter, so the store always sees the session's current
            // values rather than values captured at construction.
            override val channelId: String get() = PttSession.channelId
            override val terminal: Boolean get() = PttSession.terminal
            override val userLeft: Boolean get() = PttSession.userLeft
            override val appForeground: Boolean get() = PttSession.appForeground
            override val myClientId: String get() = PttSession.myClientId
            override val myNickname: String get() = PttSession.myNickname
            // True only when the role string is exactly "owner".
            override val amOwner: Boolean get() = PttSession.myRole == "owner"
            override val ownerClientId: String get() = PttSession.ownerClientId
            override val groupKey: Int get() = PttSession.chatGroupKey()
        },
        onMain = { r -> onMain(r) },
        onChatMessage = { msg -> listener?.onChatMessage(msg) },
        onChatMessageTime = { id, ts -> listener?.onChatMessageTime(id, ts) },
        onReplayingChanged = { v -> replayingHistory = v }
    )

    // =========================================================================
    // WebSocket 回调：全部转到 [ex]，且只处理当前 ws。
    // =========================================================================
    private val wsListener = object : WebSocketListener() {
        // The watchdog is armed before the join is sent, so the timeout also covers a join_result
        // that never arrives.
        override fun onOpen(webSocket: WebSocket, response: Response) = ex.execute { if (webSocket === ws) { armJoinWatchdog(); handleOpen() } }
        override fun onMessage(webSocket: WebSocket, text: String) = ex.execute { if (webSocket === ws) { handleText(text) } }
        // The payload is copied into a ByteArray on the OkHttp thread before being queued, so the
        // handler works on its own array.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
            ex.execute { if (webSocket === ws) { handleBinary(bytes.toByteArray()) } }
        // All close handling happens in onClosed, which OkHttp reports once the peer's close is answered.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        // Only the current socket reaches handleSocketClosed. A socket already replaced or
        // cancelled by this class is ignored here.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            ex.execute { if (webSocket === ws) { handleSocketClosed(code, reason) } }
        // Failures are always logged, but a reconnect is scheduled only for the current socket and
        // only while the session is neither terminal nor left.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ex.execute {
            val httpCode = response?.code ?: -1
            Log.w(TAG, "ws onFailure: ${t.javaClass.simpleName}: ${t.message} (http=$httpCode, state=$connState, attempt=$reconnectAttempt)")
            if (!terminal && !userLeft) {
                if (webSocket === ws) { scheduleReconnect() }
                return@execute
            }
        }
    }

    /**
     * Every method has an empty default, so a UI overrides only what it needs. The session always
     * invokes these through onMain, so they run on the main thread.
     */
    interface Listener {
        fun onConnState(state: ConnState) {}
        fun onEnded(reason: EndReason) {}
        /** 入会成功。 */
        fun onJoined(restored: Boolean) {}
        fun onMembers(members: List<Member>) {}
        fun onSelfInfo(role: String, muted: Boolean) {}
        fun onSelfMutedChanged(muted: Boolean, permanent: Boolean) {}
        fun onRemoteTalkStart(nickname: String) {}
        fun onSelfTalkEnd(reason: String) {}
        fun onRemoteTalkEnd() {}
        fun onTalkRejected(reason: String) {}
        fun onAnnouncement(text: String) {}
        fun onChatMessage(msg: ChatMsg) {}
        fun onChatMessageTime(messageId: String, serverTs: Long) {}
        fun onMgmtResult(action: String, ok: Boolean) {}
        /** 自己获准发言。 */
        fun onSelfTalkGranted() {}
    }

    /**
     * KICKED and DISSOLVED also set suppressAutoRejoin in endTerminal. MANUAL comes only from
     * leave, CHANNEL_GONE only from an expired session on a non-restore join, FAILED from other
     * join failures, and CONN_FAILED from exhausted reconnects.
     */
    enum class EndReason { KICKED, DISSOLVED, CHANNEL_GONE, MANUAL, FAILED, CONN_FAILED }

    // -------------------------------------------------------------------------
    // 对外 API
    // -------------------------------------------------------------------------

    /** UI 层注册监听（在主线程上设置）。 */
    fun setListener(l: Listener?) {
        // The assignment always happens on the main thread, either immediately or posted, so it is
        // ordered with the listener callbacks that onMain posts.
        if (Looper.myLooper() == Looper.getMainLooper()) listener = l
        else main.post { listener = l }
    }

    /** 开始一次会话：重置会话状态后在 [ex] 上打开 WebSocket，首次 join 的结果经 onResult 回调。 */
    fun connect(url: String, chId: String, clientId: String, pass: String, nick: String, onResult: (ok: Boolean, code: Int, msg: String) -> Unit) {
        // These resets run on the caller's thread, not on ex. Only openSocket is queued, so the
        // socket opens after any executor work already pending.
        serverUrl = url; myClientId = clientId; channelId = chId; password = pass; myNickname = nick
        myRole = "member"; myMuted = false; mySessionId = 0; sessionAlive = false
        remoteTalkerSessionId = 0; remoteTalkerNickname = ""; amTalking = false
        endReason = null; userLeft = false; terminal = false; suppressAutoRejoin = false; restoreRequested = false; reconnectAttempt = 0
        // Marks the next join as a first join: its failure is reported through onResult, and
        // restore is impossible because joinIsRestore requires firstJoin to be false.
        firstJoin = true
        pendingJoinResult = onResult
        roster.clear()
        // Posts the roster right after clear(), so the UI shows an empty list until the new
        // member_list arrives.
        onMain { listener?.onMembers(roster.snapshot()) }   // 清掉上一会话残留的成员表
        ex.execute { openSocket() }
    }

    /**
     * 用户主动退出频道：READY/JOINING 时先发 leave_channel，2s 后再关闭 socket；
     * 其他状态直接关闭。随后进入 ENDED。
     */
    fun leave() {
        // Calling it twice is a no-op: the first call sets terminal, and the second returns here.
        ex.execute {
            if (terminal) return@execute
            // Setting both flags first makes scheduleReconnect, handleSocketClosed and the join
            // watchdog ignore anything the closing socket still triggers.
            terminal = true; userLeft = true
            suppressAutoRejoin = true
            persistSessionActive(false)
            sessionAlive = false; mySessionId = 0
            restoreRequested = false
            hb.stop()   // 先停心跳，避免继续向将关闭的 socket 发 heartbeat
            cancelReconnect()
            stopSelfTalkInternal()
            receiver.stop()
            voice.discardRemote()
            voice.discardReplay()
            // ws is cleared before the goodbye so callbacks from this socket are dropped. The
            // local reference old is kept so it can still send leave_channel and be cancelled 2 s
            // later.
            val old = ws; ws = null
            // Only a socket that has reached the join stage gets leave_channel. In other states
            // the socket is cancelled at once with no message.
            if (connState == ConnState.READY || connState == ConnState.JOINING) {
                if (old != null) {
                    old.send(Proto.leaveChannel().toString())
                }
                ex.schedule(Runnable { old?.cancel() }, 2, TimeUnit.SECONDS)
            } else {
                old?.cancel()
            }
            endReason = EndReason.MANUAL; setState(ConnState.ENDED)
            onMain { listener?.onEnded(EndReason.MANUAL) }
        }
    }

    /** 为下一次加入清理：停心跳、取消重连、停接收并回到 IDLE。 */
    fun resetForNextJoin() {
        // These two fields are reset on the caller's thread immediately, while the teardown below
        // is queued behind any pending executor work.
        channelLife = 1; deadlineMs = 0
        ex.execute {
            hb.stop()
            cancelReconnect()
            receiver.stop()
            voice.discardReplay()
            setState(ConnState.IDLE)
        }
    }

    /** 记录 UI 前后台状态；READY 时同步给服务端。 */
    fun setUiForeground(fg: Boolean) {
        // Stored even when not READY; handleJoinResult sends the stored value once the next join
        // succeeds.
        appForeground = fg
        if (connState == ConnState.READY && !terminal) {
            ex.execute { sendForeground() }
            return
        }
    }

    private fun sendForeground() {
        // Checked again on ex because the state may have changed between setUiForeground and this
        // task.
        if (connState == ConnState.READY && !terminal) {
            val s = ws ?: return
            try {
                s.send(Proto.setForeground(appForeground).toString())
            } catch (_: Throwable) {
            }
        }
    }

    /** 非 READY 时关闭当前连接并立即重连（持有 sessionId 时尝试恢复）。 */
    fun restartConnection() {
        // These flags are checked on the caller's thread first, then the READY check runs on ex. A
        // healthy session is never restarted.
        if (terminal || userLeft) return
        ex.execute {
            if (connState == ConnState.READY) return@execute
            hb.stop(); cancelReconnect()
            val s = ws; ws = null
            // A clean close is tried first; if close throws, the socket is cancelled instead.
            try { s?.close(1000, "restart") } catch (_: Throwable) { s?.cancel() }
            voice.discardRemote()
            // Resume is requested whenever a session id is still held. Example: with mySessionId
            // 42 and firstJoin false, the next join_channel carries 42; with 0 it is a full join.
            restoreRequested = (mySessionId != 0L); reconnectAttempt = 0
            setState(ConnState.CONNECTING)
            // Queued rather than called directly, so the new socket opens after the CONNECTING
            // state has been set and any queued work has run.
            ex.execute { openSocket() }
        }
    }

    /** 当前频道成员快照。 */
    fun membersSnapshot(): List<Member> = roster.snapshot()

    // -------------------------------------------------------------------------
    // 发言
    // -------------------------------------------------------------------------

    /** 申请发言；被禁言时直接回调拒绝。 */
    fun requestTalk() {
        ex.execute {
            // Ignored unless READY and not already talking, so repeated presses send only one
            // start_talk.
            if (connState != ConnState.READY || amTalking) return@execute
            // Muted users are rejected locally with reason "muted", without contacting the server.
            if (myMuted) { onMain { listener?.onTalkRejected("muted") }; return@execute }
            val s = ws ?: return@execute
            // Clears any release left over from a previous press, so it cannot cancel this new
            // request.
            pendingReleaseWhileWaiting = false
            s.send(Proto.startTalk().toString())
        }
    }

    /** 释放发言：已获准则发 stop_talk；尚在等待授权则记下，授权到达时立即释放。 */
    fun releaseTalk() {
        ex.execute {
            if (amTalking) {
                // Without a socket, only the local flag is cleared: no stop_talk is sent and no
                // listener callback fires.
                val s = ws ?: run { amTalking = false; return@execute }
                s.send(Proto.stopTalk().toString())
                amTalking = false
                stopSelfTalkInternal()
                onMain { listener?.onSelfTalkEnd("manual") }
            } else {
                // Not talking yet means start_talk may still be waiting. handleTalkGranted reads
                // this flag and releases immediately when the grant arrives.
                pendingReleaseWhileWaiting = true
            }
        }
    }

    /**
     * Read and written only on ex. requestTalk clears it, releaseTalk sets it, and
     * handleTalkGranted consumes it.
     */
    private var pendingReleaseWhileWaiting: Boolean = false

    // 管理操作：统一经 MgmtRetryQueue 提交，结果经 onResult 回调。
    fun kickMember(targetCid: String, onResult: (Boolean) -> Unit = {})     { mgmt.submit("kick_member", Proto.kickMember(targetCid), onResult) }
    /**
     * The first argument is the action name handed to the queue together with the frame built by
     * Proto. onResult defaults to a no-op when the caller does not need the outcome.
     */
    fun muteMember(targetCid: String, onResult: (Boolean) -> Unit = {})     { mgmt.submit("mute_member", Proto.muteMember(targetCid), onResult) }
    fun unmuteMember(targetCid: String, onResult: (Boolean) -> Unit = {})   { mgmt.submit("unmute_member", Proto.unmuteMember(targetCid), onResult) }
    fun promoteMember(targetCid: String, onResult: (Boolean) -> Unit = {})  { mgmt.submit("promote_admin", Proto.promoteMember(targetCid), onResult) }
    fun demoteMember(targetCid: String, onResult: (Boolean) -> Unit = {})   { mgmt.submit("demote_admin", Proto.demoteMember(targetCid), onResult) }
    fun transferOwner(targetCid: String, onResult: (Boolean) -> Unit = {})  { mgmt.submit("transfer_owner", Proto.transferOwner(targetCid), onResult) }
    fun dissolveChannel(onResult: (Boolean) -> Unit = {})                   { mgmt.submit("dissolve_channel", Proto.dissolveChannel(), onResult) }
    fun changePassword(pw: String, onResult: (Boolean) -> Unit = {})        { mgmt.submit("set_password", Proto.setPassword(pw), onResult) }

    // -------------------------------------------------------------------------
    // WebSocket 连接与握手
    // -------------------------------------------------------------------------

    private fun openSocket() {
        // Any pending reconnect is cancelled and the old socket is discarded before the new one is
        // assigned, so only one socket is ever current.
        if (terminal) return
        cancelReconnect()
        val old = ws; ws = null; runCatching { old?.cancel() }
        // A backoff reconnect stays RECONNECTING. Otherwise firstJoin picks the state: for
        // example, restartConnection after a successful join (firstJoin false) shows RECONNECTING.
        if (connState != ConnState.RECONNECTING) {
            setState(if (firstJoin) ConnState.JOINING else ConnState.RECONNECTING)
        } else {
            setState(ConnState.RECONNECTING)
        }
        val req = Request.Builder().url(serverUrl).build()
        try {
            Log.i(TAG, "openSocket: connecting url=$serverUrl attempt=$reconnectAttempt state=$connState")
            // The socket is assigned before any callback can run, because callbacks are queued on
            // ex, which is busy running this method.
            ws = http.newWebSocket(req, wsListener)
        } catch (t: Throwable) {
            Log.w(TAG, "openSocket: newWebSocket threw ${t.javaClass.simpleName}: ${t.message}")
            // Reports FAILED to the listener and fails a pending first join. connState is left as
            // it was.
            onMain {
                listener?.onEnded(EndReason.FAILED)
                pendingJoinResult?.invoke(false, -1, t.message ?: "connect failed")
                pendingJoinResult = null
            }
        }
    }

    /**
     * Restore needs all three conditions; otherwise the join carries session id 0, which makes it a
     * full join. They hold until its join_result is handled.
     */
    private fun joinIsRestore() = !firstJoin && restoreRequested && mySessionId != 0L

    /**
     * Also used to re-send a full join on the same socket after an expired restore. In that case
     * joinIsRestore is already false, so the id sent is 0.
     */
    private fun handleOpen() {
        val restored = joinIsRestore()
        Log.i(TAG, "ws onOpen: sending join (restoring=$restored) -> armed watchdog")
        val msg = Proto.joinChannel(channelId, password, myNickname, myClientId, if (restored) mySessionId else 0L)
        ws?.send(msg.toString())
    }

    /**
     * 处理 join_result：失败则终结会话（恢复用的 sessionId 过期时改为重新完整 join）；
     * 成功则进入 READY，启动接收、心跳与持久化。
     */
    private fun handleJoinResult(obj: JSONObject, restored: Boolean) {
        // A missing code reads as -1, so a join_result without a code is treated as a failure.
        val code = obj.optInt("code", -1)
        if (code != 0) {
            // 已收到 join_result，撤销 join watchdog
            cancelJoinWatchdog()
            // Captured before firstJoin is cleared, so the callback below still knows whether this
            // was the first join of connect.
            val wasFirst = firstJoin
            firstJoin = false
            restoreRequested = false
            // Handles 1012 from a join_result. If an error frame carries 1012, handleText sends it
            // to handleSessionExpired instead.
            if (code == CODE_SESSION_EXPIRED) {
                Log.w(TAG, "join_result 1012: session expired, dropping stale sessionId=$mySessionId restored=$restored")
                mySessionId = 0
                sessionAlive = false
                // A restore that failed with 1012 becomes a full join on the same socket:
                // restoreRequested and firstJoin are already false, so handleOpen sends session id
                // 0, and the watchdog is re-armed for that join.
                if (restored) {
                    // 恢复用的 sessionId 已过期：在当前连接上重新发完整 join
                    if (ws != null) { armJoinWatchdog(); handleOpen() }
                    return
                }
                // A full join that fails with 1012 ends the session for good with CHANNEL_GONE.
                hb.stop(); cancelReconnect(); stopSelfTalkInternal(); receiver.stop()
                endReason = EndReason.CHANNEL_GONE; setState(ConnState.ENDED)
                terminal = true; userLeft = true; persistSessionActive(false)
                val old = ws; ws = null; old?.close(1000, "bye")
                onMain {
                    val cb = pendingJoinResult; pendingJoinResult = null
                    // A first join reports the server's message to connect's callback. Later joins
                    // report through onEnded instead, and the pending callback is dropped without
                    // being called.
                    if (wasFirst && cb != null) cb.invoke(false, code, obj.optString("message"))
                    else listener?.onEnded(endReason!!)
                }
                return
            } else {
                hb.stop(); cancelReconnect(); stopSelfTalkInternal(); receiver.stop()
                // Code 1008 means kicked; any other non-zero code ends the session with FAILED.
                endReason = if (code == 1008) EndReason.KICKED else EndReason.FAILED; setState(ConnState.ENDED)
                // Only a 1008 kick suppresses auto-rejoin on this path. Ordinary join failures
                // leave it false.
                terminal = true; userLeft = true; suppressAutoRejoin = code == 1008; persistSessionActive(false)
                val old = ws; ws = null; old?.close(1000, "bye")
                onMain {
                    val cb = pendingJoinResult; pendingJoinResult = null
                    if (wasFirst && cb != null) cb.invoke(false, code, obj.optString("message"))
                    else listener?.onEnded(endReason!!)
                }
                return
            }
        }
        // A missing session_id gives 0, which leaves sessionAlive false, so later reconnects do
        // not try to resume.
        mySessionId = obj.optLong("session_id", 0)
        sessionAlive = mySessionId != 0L
        channelId = obj.optString("channel_id", channelId)
        // The value is clamped: channel_life 0 or negative becomes 1, and an absent field also
        // gives 1.
        channelLife = obj.optInt("channel_life", 1).coerceAtLeast(1)
        // When present, the epoch is clamped to 0 or above (for example -3 becomes 0). When absent
        // it is null, and chatGroupKey falls back to channelLife.
        channelDissolveEpoch =
            if (obj.has("channel_dissolve_epoch")) obj.optInt("channel_dissolve_epoch", 0).coerceAtLeast(0)
            else null
        // 纪元为 0 时把本频道的本地历史合并到纪元 0
        if (channelDissolveEpoch == 0 && channelId.isNotEmpty()) ChatStore.mergeChannelHistoryToEpochZero(channelId)
        deadlineMs = obj.optLong("deadline_ms", 0)
        myRole = obj.optString("role", "member")
        // Only sets the owner id when this client is the owner. Otherwise the owner is learned
        // from member_list in handleMembers.
        if (myRole == "owner") ownerClientId = myClientId   // 自己是 owner 时 owner 的 clientId 即本机
        myMuted = obj.optBoolean("muted", false)
        // A resumed session keeps the local nickname. Only a full join takes the server's
        // nickname.
        if (!restored) myNickname = obj.optString("nickname", myNickname)
        // Clearing these flags makes later joins eligible for restore and resets the backoff, so
        // the next drop starts again at 1 s.
        firstJoin = false; restoreRequested = false; reconnectAttempt = 0
        receiver.start()
        // Must come before hb.start, sendForeground and requestMemberListReconcile, because each
        // of them checks that connState is READY.
        setState(ConnState.READY)
        cancelJoinWatchdog()   // 已进入 READY，撤销 join watchdog
        hb.start()
        persistSessionActive(true)
        persistEverJoined()
        sendForeground()   // join 完同步 UI 前后台状态
        requestMemberListReconcile()
        channelAnnouncement = obj.optString("announcement", "")
        channelAnnouncementBy = obj.optString("announcement_by", "")
        channelAnnouncementTs = obj.optLong("announcement_ts", 0)
        // 入会时已有他人在讲话：同步远端讲话者
        val talker = obj.optLong("talker_session_id", 0)
        // A talker already speaking when we join is adopted as the remote talker. Our own id is
        // skipped.
        if (talker != 0L && talker != mySessionId) syncRemoteTalker(talker)
        // The connect callback fires only for a full join. A resumed session reports only
        // onJoined(true).
        onMain {
            listener?.onSelfInfo(myRole, myMuted)
            listener?.onAnnouncement(channelAnnouncement)
            val cb = pendingJoinResult; pendingJoinResult = null
            if (!restored && cb != null) cb.invoke(true, 0, "ok")
            listener?.onJoined(restored)
        }
    }

    // -------------------------------------------------------------------------
    // 消息分发
    // -------------------------------------------------------------------------

    /** 发布频道公告；非 READY 时忽略。 */
    fun postAnnouncement(text: String) {
        // Checked on the caller's thread. The socket is read again on ex, and send errors are
        // ignored.
        if (connState != ConnState.READY) return
        ex.execute {
            val s = ws ?: return@execute
            try { s.send(Proto.setAnnouncement(text).toString()) } catch (_: Throwable) { }
        }
    }

    /** 收到 announcement 帧：更新频道公告并通知 UI。 */
    private fun handleAnnouncement(obj: JSONObject) {
        // Missing fields fall back to "" and 0, so an announcement frame without text clears the
        // stored announcement.
        channelAnnouncement = obj.optString("announcement", "")
        channelAnnouncementBy = obj.optString("announcement_by", "")
        channelAnnouncementTs = obj.optLong("announcement_ts", 0)
        onMain { listener?.onAnnouncement(channelAnnouncement) }
    }

    /** talk_granted：自己获准则开始采音，否则同步远端讲话者。 */
    private fun handleTalkGranted(talker: Long) {
        // A grant for our own id starts the microphone unless the button was already released. Any
        // other id becomes the remote talker.
        if (talker == mySessionId) {
            amTalking = true
            // 等待授权期间已松手：立即补发 stop_talk 释放
            if (pendingReleaseWhileWaiting) {
                pendingReleaseWhileWaiting = false
                val s = ws
                if (s != null) {
                    // The stop is sent before anything is recorded, so a press shorter than the
                    // grant round-trip leaves no self burst.
                    s.send(Proto.stopTalk().toString())
                    amTalking = false
                    stopSelfTalkInternal()
                    onMain { listener?.onSelfTalkEnd("manual") }
                }
            } else {
                startSenderEngine()
                voice.beginSelf()
                onMain { listener?.onSelfTalkGranted() }
            }
        } else {
            syncRemoteTalker(talker)
        }
    }

    /** 记录远端讲话者，开始该段语音并通知 UI。 */
    private fun syncRemoteTalker(talker: Long) {
        remoteTalkerSessionId = talker
        val m = roster.findBySessionId(talker)
        // Uses the roster entry's nickname when the id is listed, otherwise falls back to
        // roster.nicknameOf.
        remoteTalkerNickname = m?.nickname ?: roster.nicknameOf(talker)
        voice.beginRemote(talker, m?.clientId ?: "", remoteTalkerNickname,
            m != null && m.clientId.isNotEmpty() && m.clientId == ownerClientId)
        receiver.resetForNewTalker()
        onMain { listener?.onRemoteTalkStart(remoteTalkerNickname) }
    }

    private fun handleTalkRejected(obj: JSONObject) {
        // A talk_rejected frame without a reason is reported as "busy".
        val reason = obj.optString("reason", "busy")
        onMain { listener?.onTalkRejected(reason) }
    }

    /**
     * talk_end：自己结束则停采音并回填服务端时间；当前远端讲话者结束则收尾该段语音。
     */
    private fun handleTalkEnd(talker: Long, serverMs: Long = 0) {
        // talk_end for an id that is neither ours nor the current remote talker changes nothing.
        if (talker == mySessionId) {
            amTalking = false
            stopSelfTalkInternal()
            // talk_start_ms is passed as serverMs. Only a positive value replaces the self burst's
            // time.
            if (serverMs > 0) voice.applySelfServerTs(serverMs)
        } else if (talker == remoteTalkerSessionId) {
            voice.finalizeRemote(talker, serverMs)
            remoteTalkerSessionId = 0
            remoteTalkerNickname = ""
            onMain { listener?.onRemoteTalkEnd() }
        }
        // Sent after the local stop, so the UI is notified only once capture has ended.
        if (talker == mySessionId) { onMain { listener?.onSelfTalkEnd("manual") } }
    }

    /**
     * Ends the local talk without sending stop_talk.
     */
    private fun handleTalkTimeout() {
        amTalking = false
        stopSelfTalkInternal()
        onMain { listener?.onSelfTalkEnd("timeout") }
    }

    /** member_list：整表替换成员；未变化时不通知。 */
    private fun handleMembers(obj: JSONObject) {
        // replace returns false when the list is unchanged, and then neither the owner id nor the
        // UI is touched.
        if (!roster.replace(obj.optJSONArray("members"), myClientId, mySessionId)) return
        // ownerClientId is only overwritten when the roster reports an owner, so a list without
        // one keeps the previous value.
        roster.ownerClientId()?.let { ownerClientId = it }
        onMain { listener?.onMembers(roster.snapshot()) }
    }

    private fun handleMuteSync(obj: JSONObject) {
        val target = obj.optLong("target_session_id", 0)
        val muted = obj.optBoolean("muted", false)
        // onSelfInfo fires on every sync for our own id. onSelfMutedChanged fires only when the
        // value actually flips, for example from false to true.
        if (target == mySessionId) {
            val was = myMuted
            myMuted = muted
            onMain { listener?.onSelfInfo(myRole, myMuted) }
            if (was != muted) {
                // 本人禁言状态变化时附带是否永久禁言
                val perm = obj.optBoolean("permanent_mute", false)
                onMain { listener?.onSelfMutedChanged(muted, perm) }
            }
        }
        // 成员表有变化时才通知
        val tcid = obj.optString("target_client_id", "")
        // Applied to the roster even when the target is this client, so our own member row stays
        // in step.
        if (roster.updateMuted(target, tcid, muted)) onMain { listener?.onMembers(roster.snapshot()) }
    }

    private fun handleRoleSync(obj: JSONObject) {
        val target = obj.optLong("target_session_id", 0)
        val role = obj.optString("role", "member")
        // Our own role follows any role_sync aimed at our session id, which can change amOwner in
        // the voice Env.
        if (target == mySessionId) {
            myRole = role
            onMain { listener?.onSelfInfo(myRole, myMuted) }
        }
        val tcid = obj.optString("target_client_id", "")
        if (roster.updateRole(target, tcid, role)) onMain { listener?.onMembers(roster.snapshot()) }
    }

    // -------------------------------------------------------------------------
    // 二进制音频帧
    // -------------------------------------------------------------------------

    private fun handleAudioFrame(bytes: ByteArray) {
        // 只有 READY 才处理音频帧
        if (connState != ConnState.READY) return
        // Frames shorter than 7 bytes are dropped, so the header read below always has its six
        // bytes and at least one payload byte remains.
        if (bytes.size < 7) return
        // 帧头：sid(4) + seq(2)，其后为音频负载
        val sid = ((0xFFL and bytes[0].toLong()) shl 24) or
                ((0xFFL and bytes[1].toLong()) shl 16) or
                ((0xFFL and bytes[2].toLong()) shl 8) or
                (0xFFL and bytes[3].toLong())
        // Both fields are read big-endian and unsigned. For example, bytes 00 00 01 02 give sid
        // 258, and bytes 01 00 give seq 256.
        val seq = ((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)
        // Our own frames may come back from the server and are discarded here.
        if (sid == mySessionId) return // 不给自己喂
        // 已锁定远端讲话者时只接收同一 sessionId 的帧
        val knownTalker = remoteTalkerSessionId
        // Once a talker is locked, frames from any other sid are dropped until talk_end clears the
        // lock.
        if (knownTalker != 0L && sid != knownTalker) return
        // With no lock yet, the first frame from a sid the voice store is not already recording
        // sets up the same state as syncRemoteTalker.
        if (knownTalker == 0L && voice.remoteTalkerSessionId() != sid) {
            // 未收到 talk_granted 时锁定首个发来音频的 sid
            remoteTalkerSessionId = sid
            val m = roster.findBySessionId(sid)
            remoteTalkerNickname = m?.nickname ?: roster.nicknameOf(sid)
            voice.beginRemote(sid, m?.clientId ?: "", remoteTalkerNickname,
                m != null && m.clientId.isNotEmpty() && m.clientId == ownerClientId)
            receiver.resetForNewTalker()
            onMain { listener?.onRemoteTalkStart(remoteTalkerNickname) }
        }
        // Only frames from the sid the voice store is recording are saved; the header is stripped
        // before storing.
        if (voice.remoteTalkerSessionId() == sid) {
            voice.remoteFrame(bytes.copyOfRange(Proto.AUDIO_HEADER_SIZE, bytes.size))   // sid(4)+seq(2)
        }
        // The receiver gets the full array plus an offset and length, so no header-stripped copy
        // is made for playback.
        receiver.feed(bytes, Proto.AUDIO_HEADER_SIZE, bytes.size - Proto.AUDIO_HEADER_SIZE, seq)
    }

    /** 聊天分组 key：有解散纪元用纪元，否则用 channelLife。 */
    fun chatGroupKey(): Int {
        // For example, epoch 2 with life 5 gives 2, while a missing epoch with life 5 gives 5.
        return channelDissolveEpoch ?: channelLife
    }

    /** binary 入口：先交给历史回放，未被接收则按实时音频帧处理。 */
    private fun handleBinary(bytes: ByteArray) {
        // appendReplayChunk returning true consumes the frame, so replay data never reaches the
        // live audio path.
        if (voice.appendReplayChunk(bytes)) return
        handleAudioFrame(bytes)
    }

    // -------------------------------------------------------------------------
    // 连接终结/重连
    // -------------------------------------------------------------------------

    /** 心跳闹钟回调。 */
    fun onHeartbeatAlarm(ctx: Context) {
        // The context argument is not passed on. The heartbeat controller decides what the alarm
        // does.
        hb.onAlarm()
    }
    /** 重新挂上心跳闹钟。 */
    fun rearmHeartbeatAlarm(ctx: Context) = hb.rearmAlarm()

    /** 回到前台时交给心跳控制器检查连接。 */
    fun freshCheckOnResume() {
        // Delegates to the heartbeat controller.
        hb.freshCheckOnResume()
    }

    /** 未连接且持久化记录仍在频道会话中时，用保存的频道/昵称/密码静默重连。 */
    fun ensureBackgroundListening() {
        // Runs on ex, so the state checks and the decision to connect cannot interleave with
        // socket callbacks.
        ex.execute {
            try {
                if (terminal || userLeft) return@execute
                if (connState == ConnState.READY) return@execute   // 已在线
                // A connection attempt already in progress is left alone, so alarms cannot start a
                // second socket.
                if (connState == ConnState.CONNECTING || connState == ConnState.JOINING || connState == ConnState.RECONNECTING) return@execute
                val prefs = PttApp.prefs
                // Only resumes when persistSessionActive(true) was the last value written; leave,
                // end and join failure write false.
                if (!prefs.getBoolean("in_channel_session", false)) return@execute
                val ch = prefs.getString("channel", "") ?: ""
                val nick = prefs.getString("nickname", "") ?: ""
                val pwd = prefs.getString("password", "") ?: ""
                val cid = PttApp.clientId()
                // Saved channel, nickname and client id must all be non-empty. An empty password
                // is allowed.
                if (ch.isEmpty() || nick.isEmpty() || cid.isEmpty()) return@execute
                if (BuildConfig.DEBUG) Log.i(TAG, "background wake: silent reconnect to $ch")
                // Marked as background before connecting, so the first sendForeground after the
                // join reports false.
                appForeground = false
                // connect is called from ex; it resets state here and queues openSocket behind
                // this task.
                connect(ServerConfig.wsUrl(), ch, cid, pwd, nick) { ok, _, _ -> if (ok) sendForeground() }
            } catch (_: Throwable) { }
        }
    }

    /** 持久化是否处于频道会话中（in_channel_session）。 */
    private fun persistSessionActive(active: Boolean) {
        try {
            // apply() writes in the background, and any failure is swallowed, so the flag may not
            // persist.
            PttApp.prefs.edit().putBoolean("in_channel_session", active).apply()
        } catch (_: Throwable) { }
    }

     /**
      * Called on every successful join_result; the log line describes this flag as the auto-rejoin
      * gate.
      */
     private fun persistEverJoined() {
        try { PttApp.prefs.edit().putBoolean("ever_joined", true).apply(); Log.i(TAG, "persistEverJoined: ever_joined=true (auto-rejoin gate opened)") } catch (_: Throwable) {}
     }

    /** READY 时请求一次成员列表，由 handleMembers 校准。 */
    private fun requestMemberListReconcile() {
        // Sends one request_member_list; the reply goes through handleMembers like any other
        // member_list.
        if (connState != ConnState.READY || terminal) return
        val s = ws ?: return
        try { s.send(Proto.requestMemberList().toString()) } catch (_: Throwable) { }
    }

    /** 发出 join 后起 watchdog：超时仍未 READY 则丢弃当前 socket 并退避重连。 */
    private fun armJoinWatchdog() {
        // Replaces any earlier watchdog, so only one 15 s timer is pending at a time.
        joinWatchdog?.cancel(false)
        joinWatchdog = ex.schedule(Runnable {
            if (connState != ConnState.READY && !terminal && !userLeft) {
                Log.w(TAG, "join_result timeout (${JOIN_TIMEOUT_MS}ms), state=$connState -> forcing reconnect")
                // ws is cleared before the reconnect, so a late join_result from the abandoned
                // socket is ignored.
                val old = ws; ws = null
                runCatching { old?.cancel() }
                scheduleReconnect()
            }
        }, JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }
    /**
     * cancel(false) does not interrupt a watchdog that is already running on ex; it only stops one
     * that has not started.
     */
    private fun cancelJoinWatchdog() {
        joinWatchdog?.cancel(false)
        joinWatchdog = null
    }

    /**
     * Each call counts as one attempt. Duplicate triggers for the same drop (for example onFailure
     * and the watchdog) each advance the counter.
     */
    private fun scheduleReconnect() {
        if (terminal || userLeft) return
        if (connState == ConnState.ENDED) return
        cancelJoinWatchdog()
        hb.stop()
        // Pending management requests are drained with false before the socket goes away.
        mgmt.drain(false)
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            if (BuildConfig.DEBUG) Log.w(TAG, "reconnect exhausted after $reconnectAttempt attempts")
            endTerminal(EndReason.CONN_FAILED)
            return
        }
        reconnectAttempt++
        val delayMs = (1000L shl (reconnectAttempt - 1).coerceAtMost(3)).coerceAtMost(RECONNECT_MAX_DELAY_MS)
        setState(ConnState.RECONNECTING)
        // 持有有效 sessionId 时，下次 join 带上它尝试恢复
        restoreRequested = sessionAlive && mySessionId != 0L
        // The handle is kept so that openSocket, leave, endTerminal and restartConnection can
        // cancel a pending reconnect.
        reconnectTask = ex.schedule(Runnable { openSocket() }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Cancelling without interrupting is enough because reconnect tasks run on ex, the same thread
     * that calls this.
     */
    private fun cancelReconnect() {
        reconnectTask?.cancel(false)
        reconnectTask = null
    }

    /**
     * Calling it a second time does nothing, so a kick notice followed by a close frame ends the
     * session only once.
     */
    private fun endTerminal(reason: EndReason) {
        if (terminal) return
        terminal = true; userLeft = true   // 阻断一切重连
        // 被踢/解散后不自动重进
        suppressAutoRejoin = (reason == EndReason.KICKED || reason == EndReason.DISSOLVED)
        persistSessionActive(false)
        sessionAlive = false; mySessionId = 0
        restoreRequested = false
        hb.stop()
        cancelReconnect()
        stopSelfTalkInternal()
        receiver.stop()
        voice.discardRemote()
        voice.discardReplay()
        // Closes with code 1000 and clears ws in the same step, so the close callback from this
        // socket is ignored.
        ws?.close(1000, "bye"); ws = null
        endReason = reason; setState(ConnState.ENDED)
        onMain {
            listener?.onEnded(reason)
            // A first join that ends before any join_result reports its failure to connect() too.
            pendingJoinResult?.invoke(false, -1, "connection failed")
            pendingJoinResult = null
        }
    }

    // -------------------------------------------------------------------------
    // 发言引擎
    // -------------------------------------------------------------------------

    private fun stopSelfTalkInternal() {
        // Safe to call when not talking: it resets the level meter, stops and drops any sender,
        // and closes any open self burst.
        voiceLevel = 0f
        sender?.stop(); sender = null
        voice.endSelf()
    }

    private fun startSenderEngine() {
        // Creates a sender only while READY and only if none exists, so a duplicate grant does not
        // open a second microphone.
        if (connState != ConnState.READY || sender != null) return
        sender = MicSender(
            sessionId = mySessionId,
            sendFrame = { bytes -> sendBinaryFrame(bytes) },
            level = { voiceLevel = it },
            onFrame = { opus -> voice.selfFrame(opus) },
        )
        sender?.start()
    }

    /** 供 [MicSender] 使用：发二进制音频帧。 */
    internal fun sendBinaryFrame(bytes: ByteArray) {
        // Frames are silently dropped while no socket is held, for example during a reconnect.
        val s = ws ?: return
        try { s.send(bytes.toByteString(0, bytes.size)) } catch (_: Throwable) { }
    }

    // -------------------------------------------------------------------------
    // 状态/分发辅助
    // -------------------------------------------------------------------------

    private fun setState(s: ConnState) {
        // The field is written on the calling thread immediately, while the listener hears about
        // it later on the main thread.
        connState = s
        onMain { listener?.onConnState(s) }
    }

    private fun onMain(r: () -> Unit) {
        // On the main thread the callback runs inline; from other threads it is posted, which
        // keeps callbacks in order.
        if (Looper.myLooper() == Looper.getMainLooper()) r.invoke() else main.post(r)
    }

    private fun handleText(text: String) {
        // Diagnostics count every text frame, including ones that arrive after the session has
        // ended or that fail to parse.
        lastRxAtMs = System.currentTimeMillis()
        rxCount++
        if (terminal) return
        // Frames that are not valid JSON are dropped; unknown types fall through the when and are
        // ignored.
        val obj = try { JSONObject(text) } catch (_: Throwable) { return }
        when (obj.optString("type")) {
            "join_result" -> handleJoinResult(obj, restored = joinIsRestore())
            "talk_granted" -> handleTalkGranted(obj.optLong("talker_session_id", 0))
            "heartbeat_ack" -> hb.markAck()
            "talk_rejected" -> handleTalkRejected(obj)
            "mute_state_sync" -> handleMuteSync(obj)
            "talk_end" -> handleTalkEnd(obj.optLong("talker_session_id", 0), obj.optLong("talk_start_ms", 0))
            "kicked_notify" -> endTerminal(EndReason.KICKED)
            "channel_dissolved" -> handleChannelDissolved(obj)
            "member_list" -> handleMembers(obj)
            "ack" -> { mgmt.onReply(obj) }
            "voice_replay_end" -> voice.onReplayEnd(obj)
            "error" -> {
                // An error with code 1012 always means session expiry. Other errors tagged
                // join_channel go to handleError, and all remaining errors are treated as
                // management replies.
                if (obj.optInt("code", 0) == CODE_SESSION_EXPIRED) handleSessionExpired()
                else if (obj.optString("action") == "join_channel") handleError(obj)
                else { mgmt.onReply(obj) }   // 其他 error 作为管理操作回执
            }
            "announcement" -> handleAnnouncement(obj)
            "role_sync" -> handleRoleSync(obj)
            "voice_replay_begin" -> voice.onReplayBegin(obj)
            "talk_timeout" -> handleTalkTimeout()
        }
    }

    /** join_channel 路径的 error → 当作 join 失败。 */
    private fun handleError(obj: JSONObject) {
        // Only a first join turns a join_channel error into a join failure; on later joins the
        // error changes nothing.
        if (obj.optString("action") == "join_channel" && firstJoin) {
            handleJoinResult(obj, restored = false)
        }
    }

    /**
     * 服务端报 session 过期(1012)：丢弃旧 sessionId，停止发言与接收，
     * 关闭当前连接后按退避重连，下次以完整 join 加入。
     */
    private fun handleSessionExpired() {
        // Drops the stale id so the backoff reconnect performs a full join, unlike a plain drop,
        // which would try to resume.
        if (terminal || userLeft) return
        Log.w(TAG, "session expired(1012) from server: dropping stale sessionId=$mySessionId state=$connState attempt=$reconnectAttempt -> fresh join")
        mySessionId = 0
        sessionAlive = false
        restoreRequested = false
        mgmt.drain(false)
        stopSelfTalkInternal()
        receiver.stop()
        val old = ws; ws = null
        try { old?.close(1000, "session expired") } catch (_: Throwable) { }
        // Goes through the normal backoff, so repeated expiries still stop after
        // MAX_RECONNECT_ATTEMPTS.
        scheduleReconnect()
    }

    private fun handleChannelDissolved(obj: JSONObject) {
        // reason=server_shutdown 时继续重连；其他原因视为频道解散，终结会话。
        val reason = obj.optString("reason", "")
        // server_shutdown is treated as a temporary drop and reconnects; any other reason,
        // including an empty one, ends the session with DISSOLVED.
        if (reason == "server_shutdown") {
            if (!terminal && !userLeft && connState != ConnState.ENDED) scheduleReconnect()
            return
        }
        endTerminal(EndReason.DISSOLVED)
    }

    /**
     * The heartbeat's markClosed also lands here, with code 0. Any code other than the two Proto
     * close codes triggers a backoff reconnect.
     */
    private fun handleSocketClosed(code: Int, reason: String) {
        if (terminal || userLeft) return
        when (code) {
            Proto.CLOSE_KICKED -> endTerminal(EndReason.KICKED)   // 被踢
            Proto.CLOSE_DISSOLVED -> endTerminal(EndReason.DISSOLVED)
            else -> scheduleReconnect()   // 其他关闭：自动重连
        }
    }

}
