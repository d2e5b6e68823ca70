// Stand-in for the real PTT server, written for this project. It answers the app's WebSocket
// protocol (/ws) and HTTP API (/api/v1/...) from memory and a data directory. The README's start
// command runs main() below, and the tests start it in-process through PttServer.
package pttserver

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * In-memory push-to-talk server on one port: WebSocket at /ws, HTTP routes under /api/v1.
 * All channel state is guarded by one lock; timers run on a single daemon thread and take the
 * same lock.
 */
class PttServer(val dataDir: File) {

    /** How long one talker may hold the floor before talk_timeout. */
    @Volatile var talkTimeoutMs: Long = 60_000
    /** How long a session whose socket went away can still be restored with its session_id. */
    @Volatile var restoreGraceMs: Long = 60_000

    var port: Int = 0
        private set

    private val server = MockWebServer()
    private val lock = Any()
    private val fileLock = Any()
    private val timers = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "ptt-server-timer").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    private val channels = HashMap<String, Channel>()
    /** How many times each channel id was created; kept after the channel is removed. */
    private val lifeCounter = HashMap<String, Int>()
    /** When a client went away from a channel ("channel/clientId" -> ms); drives voice replay. */
    private val goneAt = HashMap<String, Long>()
    private var nextSessionId = 1L
    private var stopped = false

    fun start(port: Int = 0): PttServer {
        server.dispatcher = Router()
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
        return this
    }

    fun wsUrl(): String = "ws://127.0.0.1:$port/ws"

    fun httpBase(): String = "http://127.0.0.1:$port"

    fun shutdown() {
        synchronized(lock) {
            stopped = true
            timers.shutdownNow()
            for (ch in channels.values) for (m in ch.members.values) m.conn?.let { closeConn(it, 1001, "server shutdown") }
            channels.clear()
        }
        server.shutdown()
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    private class Burst(val clientId: String, val nickname: String, val startMs: Long, val endMs: Long, val ptta: ByteArray)

    private class Channel(val id: String, val life: Int, var password: String, now: Long) {
        /** Keyed by session id. */
        val members = LinkedHashMap<Long, Member>()
        /** Kicked members: refused on rejoin and listed as kicked for the rest of the channel's life. */
        val kicked = ArrayList<Member>()
        var announcement = ""
        var announcementBy = ""
        var announcementTs = 0L
        var lastActivityMs = now
        var talker: Member? = null
        var talkStartMs = 0L
        /** The current burst as PTTA: per frame [u16 BE length][Opus payload]. */
        val talkAudio = Buffer()
        var talkTimer: ScheduledFuture<*>? = null
        val bursts = ArrayDeque<Burst>()

        fun deadlineMs(): Long = lastActivityMs + CHANNEL_TTL_MS
    }

    private class Member(
        val sessionId: Long, val clientId: String, val nickname: String, val channel: Channel,
        var role: String, var muted: Boolean, val joinedAt: Long,
    ) {
        /** The open socket; null while the session waits for a restore. */
        var conn: Conn? = null
        var foreground = true
        var graceTimer: ScheduledFuture<*>? = null

        fun presence(): String = when {
            conn == null -> "offline"
            foreground -> "online"
            else -> "listening"
        }
    }

    /** One server-side WebSocket. Every callback runs under [lock]. */
    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var member: Member? = null
        var gone = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { if (!gone) onText(this, text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) { if (!gone) onBinary(this, bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { socketGone(this) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { socketGone(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { socketGone(this) }
        }

        fun send(o: JSONObject) {
            if (!gone) ws?.send(o.toString())
        }

        fun sendBytes(b: ByteString) {
            if (!gone) ws?.send(b)
        }
    }

    private fun now(): Long = System.currentTimeMillis()

    private fun key(channelId: String, clientId: String) = "$channelId/$clientId"

    /** Runs [task] under the lock after [delayMs]; null once the server is stopped. */
    private fun schedule(delayMs: Long, task: () -> Unit): ScheduledFuture<*>? {
        if (stopped) return null
        return timers.schedule({ synchronized(lock) { if (!stopped) task() } }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun msg(type: String): JSONObject = JSONObject().put("type", type).put("ts", now())

    private fun errorMsg(action: String, msgId: String, code: Int): JSONObject =
        msg("error").put("action", action).put("msg_id", msgId).put("code", code).put("message", MESSAGES[code])

    private fun Member.send(o: JSONObject) {
        conn?.send(o)
    }

    private fun Channel.broadcast(o: JSONObject) {
        for (m in members.values) m.conn?.send(o)
    }

    /** Detaches [c] from its member and closes it from the server side. */
    private fun closeConn(c: Conn, code: Int, reason: String) {
        c.member = null
        if (!c.gone) c.ws?.close(code, reason)
        c.gone = true
    }

    // ---------------------------------------------------------------------------------------------
    // Text and binary frames
    // ---------------------------------------------------------------------------------------------

    private fun onText(c: Conn, text: String) {
        val obj = try { JSONObject(text) } catch (_: JSONException) { null }
        if (obj == null) { c.send(errorMsg("", "", 1001)); return }
        val type = obj.optString("type", "")
        val msgId = obj.optString("msg_id", "")
        when (type) {
            T_JOIN -> join(c, obj, msgId)
            T_HEARTBEAT -> c.send(msg("heartbeat_ack").put("msg_id", msgId))
            !in MEMBER_COMMANDS -> c.send(errorMsg(type, msgId, 1001))
            else -> {
                val m = c.member
                if (m == null) { c.send(errorMsg(type, msgId, 1010)); return }
                when (type) {
                    T_LEAVE -> leave(c, m)
                    T_START_TALK -> startTalk(m)
                    T_STOP_TALK -> if (m.channel.talker === m) endTalk(m.channel, timeout = false)
                    T_MEMBER_LIST_REQUEST -> m.send(memberList(m.channel))
                    T_SET_FOREGROUND -> {
                        val fg = obj.optBoolean("foreground", true)
                        if (fg != m.foreground) {
                            m.foreground = fg
                            m.channel.broadcast(memberList(m.channel))
                        }
                    }
                    else -> manage(m, type, obj, msgId)
                }
            }
        }
    }

    private fun onBinary(c: Conn, bytes: ByteString) {
        val m = c.member ?: return
        val ch = m.channel
        if (ch.talker !== m || bytes.size < AUDIO_HEADER + 1) return
        val sid = ((bytes[0].toLong() and 0xFF) shl 24) or ((bytes[1].toLong() and 0xFF) shl 16) or
            ((bytes[2].toLong() and 0xFF) shl 8) or (bytes[3].toLong() and 0xFF)
        if (sid != m.sessionId) return
        val len = bytes.size - AUDIO_HEADER
        if (len <= MAX_OPUS_PACKET && ch.talkAudio.size < MAX_BURST_BYTES) {
            ch.talkAudio.writeShort(len)
            ch.talkAudio.write(bytes, AUDIO_HEADER, len)
        }
        for (o in ch.members.values) if (o !== m) o.conn?.sendBytes(bytes)
    }

    // ---------------------------------------------------------------------------------------------
    // Join, leave, socket loss
    // ---------------------------------------------------------------------------------------------

    private fun join(c: Conn, obj: JSONObject, msgId: String) {
        fun fail(code: Int) {
            c.send(msg("join_result").put("code", code).put("message", MESSAGES[code]).put("msg_id", msgId))
        }
        if (c.member != null) { c.send(errorMsg(T_JOIN, msgId, 1001)); return }
        if (obj.optInt("proto_ver", 0) != PROTO_VER) return fail(1009)
        val chId = obj.optString("channel_id", "")
        if (!CHANNEL_ID.matches(chId)) return fail(1002)
        val cid = obj.optString("client_id", "")
        val existing = channels[chId]

        val restoreSid = obj.optLong("session_id", 0)
        if (restoreSid != 0L) {
            val m = existing?.members?.get(restoreSid)
            if (m == null || m.clientId != cid) return fail(1012)
            m.graceTimer?.cancel(false)
            m.graceTimer = null
            m.conn?.let { closeConn(it, 1000, "replaced") }
            m.conn = c
            c.member = m
            goneAt.remove(key(chId, cid))
            c.send(joinResult(m, msgId))
            existing.broadcast(memberList(existing))
            return
        }

        val nick = obj.optString("nickname", "")
        val nickBytes = nick.toByteArray(Charsets.UTF_8).size
        if (nickBytes == 0 || nickBytes > MAX_NICK_BYTES) return fail(1005)
        if (cid.isEmpty()) return fail(1001)
        val pw = obj.optString("password", "")
        val old = existing?.members?.values?.firstOrNull { it.clientId == cid }
        if (existing != null) {
            if (existing.kicked.any { it.clientId == cid }) return fail(1008)
            if (existing.password.isNotEmpty() && existing.password != pw) return fail(1003)
            if (old == null && existing.members.size >= MAX_MEMBERS) return fail(1004)
        }

        val now = now()
        val ch: Channel
        val m: Member
        if (existing == null) {
            val life = (lifeCounter[chId] ?: 0) + 1
            lifeCounter[chId] = life
            ch = Channel(chId, life, pw, now)
            channels[chId] = ch
            m = Member(nextSessionId++, cid, nick, ch, ROLE_OWNER, false, now)
        } else {
            ch = existing
            if (old != null) {
                // A fresh join by a client that still has a session replaces that session; its
                // role, mute state and seniority carry over.
                if (ch.talker === old) endTalk(ch, timeout = false)
                old.graceTimer?.cancel(false)
                ch.members.remove(old.sessionId)
                old.conn?.let { closeConn(it, 1000, "replaced") }
                old.conn = null
                m = Member(nextSessionId++, cid, nick, ch, old.role, old.muted, old.joinedAt)
            } else {
                m = Member(nextSessionId++, cid, nick, ch, ROLE_MEMBER, false, now)
            }
        }
        ch.members[m.sessionId] = m
        m.conn = c
        c.member = m
        c.send(joinResult(m, msgId))
        ch.broadcast(memberList(ch))
        val since = goneAt.remove(key(chId, cid))
        if (since != null) replay(c, ch, cid, since)
    }

    private fun joinResult(m: Member, msgId: String): JSONObject {
        val ch = m.channel
        return msg("join_result").put("code", 0).put("message", "ok").put("msg_id", msgId)
            .put("session_id", m.sessionId).put("channel_id", ch.id).put("channel_life", ch.life)
            .put("deadline_ms", ch.deadlineMs()).put("role", m.role).put("muted", m.muted)
            .put("nickname", m.nickname).put("announcement", ch.announcement)
            .put("announcement_by", ch.announcementBy).put("announcement_ts", ch.announcementTs)
            .put("talker_session_id", ch.talker?.sessionId ?: 0L)
    }

    /** Sends [clientId] every burst by someone else that started after it went away. */
    private fun replay(c: Conn, ch: Channel, clientId: String, since: Long) {
        for (b in ch.bursts) {
            if (b.clientId == clientId || b.startMs < since) continue
            c.send(msg("voice_replay_begin").put("replay_client_id", b.clientId)
                .put("replay_nickname", b.nickname).put("replay_start_ms", b.startMs).put("replay_end_ms", b.endMs))
            var off = 0
            while (off < b.ptta.size) {
                val n = minOf(REPLAY_CHUNK, b.ptta.size - off)
                c.sendBytes(Buffer().write(REPLAY_MAGIC).write(b.ptta, off, n).readByteString())
                off += n
            }
            c.send(msg("voice_replay_end"))
        }
    }

    private fun memberList(ch: Channel): JSONObject {
        val arr = JSONArray()
        for (m in (ch.members.values + ch.kicked).sortedBy { it.joinedAt }) {
            val kicked = m in ch.kicked
            arr.put(JSONObject().put("session_id", m.sessionId).put("client_id", m.clientId)
                .put("nickname", m.nickname).put("role", m.role).put("muted", m.muted)
                .put("reconnecting", !kicked && m.conn == null).put("joined_at", m.joinedAt)
                .put("presence", m.presence()).put("kicked", kicked))
        }
        return msg("member_list").put("channel_id", ch.id).put("members", arr)
    }

    private fun leave(c: Conn, m: Member) {
        goneAt[key(m.channel.id, m.clientId)] = now()
        removeMember(m)
        closeConn(c, 1000, "left")
    }

    private fun socketGone(c: Conn) {
        if (c.gone) return
        c.gone = true
        val m = c.member ?: return
        c.member = null
        if (m.conn !== c) return
        m.conn = null
        val ch = m.channel
        goneAt[key(ch.id, m.clientId)] = now()
        if (ch.talker === m) endTalk(ch, timeout = false)
        m.graceTimer = schedule(restoreGraceMs) {
            if (m.conn == null && channels[ch.id] === ch && ch.members[m.sessionId] === m) removeMember(m)
        }
        ch.broadcast(memberList(ch))
    }

    /** Removes [m] (detaching its socket), hands ownership on, and drops an empty channel. */
    private fun removeMember(m: Member) {
        val ch = m.channel
        if (ch.talker === m) endTalk(ch, timeout = false)
        m.graceTimer?.cancel(false)
        m.graceTimer = null
        ch.members.remove(m.sessionId)
        m.conn?.member = null
        m.conn = null
        if (ch.members.isEmpty()) { dropChannel(ch); return }
        if (m.role == ROLE_OWNER) {
            val heir = ch.members.values.minBy { it.joinedAt }
            heir.role = ROLE_OWNER
            ch.broadcast(roleSync(heir))
        }
        ch.broadcast(memberList(ch))
    }

    private fun dropChannel(ch: Channel) {
        ch.talkTimer?.cancel(false)
        ch.talker = null
        for (m in ch.members.values) m.graceTimer?.cancel(false)
        channels.remove(ch.id)
        goneAt.keys.removeAll { it.startsWith(ch.id + "/") }
    }

    // ---------------------------------------------------------------------------------------------
    // Talk floor
    // ---------------------------------------------------------------------------------------------

    private fun startTalk(m: Member) {
        val ch = m.channel
        val cur = ch.talker
        if (cur != null && cur !== m) { m.send(msg("talk_rejected").put("reason", "busy")); return }
        if (m.muted) { m.send(msg("talk_rejected").put("reason", "muted")); return }
        if (cur === m) {
            m.send(talkMsg("talk_granted", ch))
            return
        }
        val start = now()
        ch.talker = m
        ch.talkStartMs = start
        ch.talkAudio.clear()
        ch.lastActivityMs = start
        ch.talkTimer = schedule(talkTimeoutMs) {
            if (ch.talker === m && ch.talkStartMs == start && channels[ch.id] === ch) endTalk(ch, timeout = true)
        }
        ch.broadcast(talkMsg("talk_granted", ch))
    }

    private fun talkMsg(type: String, ch: Channel): JSONObject =
        msg(type).put("talker_session_id", ch.talker?.sessionId ?: 0L).put("talk_start_ms", ch.talkStartMs)

    /** Ends the current burst: keeps its audio for replay and tells everyone. */
    private fun endTalk(ch: Channel, timeout: Boolean) {
        val t = ch.talker ?: return
        ch.talkTimer?.cancel(false)
        ch.talkTimer = null
        val end = now()
        if (timeout) t.send(msg("talk_timeout").put("talker_session_id", t.sessionId))
        if (ch.talkAudio.size > 0) {
            ch.bursts.addLast(Burst(t.clientId, t.nickname, ch.talkStartMs, end, ch.talkAudio.readByteArray()))
            while (ch.bursts.size > MAX_BURSTS) ch.bursts.removeFirst()
        }
        val endMsg = talkMsg("talk_end", ch)
        ch.talker = null
        ch.lastActivityMs = end
        ch.broadcast(endMsg)
    }

    // ---------------------------------------------------------------------------------------------
    // Management commands
    // ---------------------------------------------------------------------------------------------

    private fun manage(m: Member, type: String, obj: JSONObject, msgId: String) {
        val ch = m.channel
        fun fail(code: Int) = m.send(errorMsg(type, msgId, code))
        fun ack() = m.send(msg("ack").put("action", type).put("msg_id", msgId).put("code", 0))
        val owner = m.role == ROLE_OWNER
        if (!owner && !(m.role == ROLE_ADMIN && type in ADMIN_COMMANDS)) return fail(1006)

        if (type !in TARGETED) {
            when (type) {
                T_DISSOLVE -> {
                    ack()
                    ch.broadcast(msg("channel_dissolved").put("reason", "dissolved"))
                    val conns = ch.members.values.mapNotNull { it.conn }
                    dropChannel(ch)
                    for (x in ch.members.values) x.conn = null
                    for (c in conns) closeConn(c, CLOSE_DISSOLVED, "dissolved")
                }
                T_SET_PASSWORD -> {
                    ch.password = obj.optString("password", "")
                    ack()
                }
                T_SET_ANNOUNCEMENT -> {
                    val text = obj.optString("announcement", "")
                    if (text.codePointCount(0, text.length) > MAX_ANNOUNCEMENT) return fail(1011)
                    ch.announcement = text
                    ch.announcementBy = m.nickname
                    ch.announcementTs = now()
                    ack()
                    ch.broadcast(msg("announcement").put("announcement", text)
                        .put("announcement_by", ch.announcementBy).put("announcement_ts", ch.announcementTs))
                }
            }
            return
        }

        val targetCid = obj.optString("target_client_id", "")
        val t = ch.members.values.firstOrNull { it.clientId == targetCid } ?: return fail(1007)
        if (t === m) return fail(1006)
        if (!owner && t.role != ROLE_MEMBER) return fail(1006)
        when (type) {
            T_KICK -> {
                ack()
                t.send(msg("kicked_notify").put("channel_id", ch.id).put("reason", "kicked"))
                ch.kicked += t
                val tc = t.conn
                removeMember(t)
                tc?.let { closeConn(it, CLOSE_KICKED, "kicked") }
            }
            T_MUTE, T_UNMUTE -> {
                t.muted = type == T_MUTE
                ack()
                ch.broadcast(msg("mute_state_sync").put("target_session_id", t.sessionId)
                    .put("target_client_id", t.clientId).put("muted", t.muted).put("permanent_mute", false))
                if (t.muted && ch.talker === t) endTalk(ch, timeout = false)
                ch.broadcast(memberList(ch))
            }
            T_PROMOTE, T_DEMOTE -> {
                t.role = if (type == T_PROMOTE) ROLE_ADMIN else ROLE_MEMBER
                ack()
                ch.broadcast(roleSync(t))
                ch.broadcast(memberList(ch))
            }
            T_TRANSFER -> {
                t.role = ROLE_OWNER
                m.role = ROLE_ADMIN
                ack()
                ch.broadcast(roleSync(t))
                ch.broadcast(roleSync(m))
                ch.broadcast(memberList(ch))
            }
        }
    }

    private fun roleSync(m: Member): JSONObject =
        msg("role_sync").put("target_session_id", m.sessionId).put("target_client_id", m.clientId).put("role", m.role)

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer queues every request for takeRequest(); nobody reads that queue here,
            // so it is drained to keep a long-running server from growing.
            server.takeRequest(0, TimeUnit.MILLISECONDS)
            val url = request.requestUrl ?: return status(404)
            if (url.encodedPath == "/ws") return MockResponse().withWebSocketUpgrade(Conn())
            return try {
                http(request.method ?: "GET", url, request)
            } catch (e: Exception) {
                json(500, JSONObject().put("code", 1013).put("message", e.toString()))
            }
        }
    }

    private fun http(method: String, url: HttpUrl, req: RecordedRequest): MockResponse {
        val seg = url.pathSegments
        if (seg.size < 3 || seg[0] != "api" || seg[1] != "v1") return status(404)
        val route = seg.drop(2)
        return when {
            method == "GET" && route == listOf("version") -> version()
            method == "GET" && route.size == 2 && route[0] == "apk" -> {
                val f = if (SAFE_NAME.matches(route[1])) File(dataDir, "apk/" + route[1]) else null
                if (f != null && f.isFile) bytes("application/vnd.android.package-archive", f.readBytes()) else status(404)
            }
            method == "POST" && route == listOf("feedback") -> feedback(req)
            method == "POST" && route == listOf("avatar") -> avatarUpload(url, req)
            method == "GET" && route.size == 3 && route[0] == "avatar" -> {
                val f = avatarFile(route[1], route[2])
                if (f != null && f.isFile) bytes("image/jpeg", f.readBytes()) else status(404)
            }
            else -> status(404)
        }
    }

    private fun version(): MockResponse {
        val f = File(dataDir, "version.json")
        val v = if (f.isFile) JSONObject(f.readText()) else JSONObject()
        val apk = v.optString("apk_file", "")
        return json(200, JSONObject()
            .put("latest_version", v.optString("latest_version", DEFAULT_VERSION))
            .put("latest_build", v.optInt("latest_build", DEFAULT_BUILD))
            .put("apk_url", if (apk.isEmpty()) "" else httpBase() + "/api/v1/apk/" + apk)
            .put("release_notes", v.optString("release_notes", ""))
            .put("force_update", v.optBoolean("force_update", false)))
    }

    private fun feedback(req: RecordedRequest): MockResponse {
        val parts = multipart(req) ?: return json(400, JSONObject().put("code", 1001).put("message", "multipart body expected"))
        val text = parts.firstOrNull { it.name == "text" && it.filename == null }?.text()
        if (text.isNullOrBlank()) return json(400, JSONObject().put("code", 1001).put("message", "text is required"))
        val fields = JSONObject()
        for (p in parts) if (p.filename == null && p.name in FEEDBACK_FIELDS) fields.put(p.name, p.text())
        val image = parts.firstOrNull { it.name == "image" && it.data.size > 0 }
        synchronized(fileLock) {
            val root = File(dataDir, "feedback")
            val n = (root.list()?.mapNotNull { it.toIntOrNull() }?.maxOrNull() ?: 0) + 1
            val dir = File(root, n.toString())
            dir.mkdirs()
            File(dir, "feedback.json").writeText(fields.toString(2))
            if (image != null) File(dir, "image.jpg").writeBytes(image.data.toByteArray())
        }
        return json(200, JSONObject().put("code", 0))
    }

    private fun avatarUpload(url: HttpUrl, req: RecordedRequest): MockResponse {
        val f = avatarFile(url.queryParameter("channel_code") ?: "", url.queryParameter("client_id") ?: "")
            ?: return json(400, JSONObject().put("code", 1001).put("message", "channel_code and client_id required"))
        val image = multipart(req)?.firstOrNull { it.name == "image" && it.data.size > 0 }
            ?: return json(400, JSONObject().put("code", 1001).put("message", "image part required"))
        synchronized(fileLock) {
            f.parentFile.mkdirs()
            f.writeBytes(image.data.toByteArray())
        }
        return json(200, JSONObject().put("code", 0))
    }

    private fun avatarFile(channel: String, clientId: String): File? =
        if (SAFE_NAME.matches(channel) && SAFE_NAME.matches(clientId)) File(dataDir, "avatar/$channel/$clientId.jpg") else null

    private class Part(val name: String, val filename: String?, val data: ByteString) {
        fun text(): String = data.utf8()
    }

    /** Parses a multipart/form-data body; null when the request is not multipart. */
    private fun multipart(req: RecordedRequest): List<Part>? {
        val type = req.getHeader("Content-Type") ?: return null
        if (!type.startsWith("multipart/form-data", ignoreCase = true)) return null
        val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim().trim('"')
        if (boundary.isEmpty()) return null
        val body = req.body.readByteString()
        val delim = "--$boundary".encodeUtf8()
        val next = "\r\n--$boundary".encodeUtf8()
        val headerEnd = "\r\n\r\n".encodeUtf8()
        val parts = ArrayList<Part>()
        var pos = body.indexOf(delim)
        if (pos < 0) return null
        while (true) {
            pos += delim.size
            // "--" right after a delimiter closes the body.
            if (body.rangeEquals(pos, "--".encodeUtf8(), 0, 2)) break
            val hEnd = body.indexOf(headerEnd, pos)
            if (hEnd < 0) break
            val headers = body.substring(pos, hEnd).utf8()
            val start = hEnd + headerEnd.size
            val end = body.indexOf(next, start)
            if (end < 0) break
            val disposition = headers.lines().firstOrNull { it.trim().startsWith("Content-Disposition", ignoreCase = true) } ?: ""
            val name = DISPOSITION_NAME.find(disposition)?.groupValues?.get(1) ?: ""
            val filename = DISPOSITION_FILENAME.find(disposition)?.groupValues?.get(1)
            parts += Part(name, filename, body.substring(start, end))
            pos = end + 2
        }
        return parts
    }

    private fun status(code: Int): MockResponse =
        json(code, JSONObject().put("code", code).put("message", if (code == 404) "not found" else "error"))

    private fun json(code: Int, o: JSONObject): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun bytes(contentType: String, b: ByteArray): MockResponse =
        MockResponse().setHeader("Content-Type", contentType).setBody(Buffer().write(b))

    private companion object {
        const val PROTO_VER = 1
        const val AUDIO_HEADER = 6
        const val MAX_OPUS_PACKET = 4096
        const val MAX_BURST_BYTES = 8L * 1024 * 1024
        const val MAX_BURSTS = 50
        const val REPLAY_CHUNK = 8 * 1024
        const val MAX_MEMBERS = 50
        const val MAX_NICK_BYTES = 30
        const val MAX_ANNOUNCEMENT = 200
        const val CHANNEL_TTL_MS = 48L * 60 * 60 * 1000
        const val CLOSE_KICKED = 4001
        const val CLOSE_DISSOLVED = 4002
        const val DEFAULT_VERSION = "0.13.7"
        const val DEFAULT_BUILD = 45

        const val ROLE_OWNER = "owner"
        const val ROLE_ADMIN = "admin"
        const val ROLE_MEMBER = "member"

        const val T_JOIN = "join_channel"
        const val T_HEARTBEAT = "heartbeat"
        const val T_LEAVE = "leave_channel"
        const val T_START_TALK = "start_talk"
        const val T_STOP_TALK = "stop_talk"
        const val T_MEMBER_LIST_REQUEST = "member_list_request"
        const val T_SET_FOREGROUND = "set_foreground"
        const val T_KICK = "kick_member"
        const val T_MUTE = "mute_member"
        const val T_UNMUTE = "unmute_member"
        const val T_PROMOTE = "promote_admin"
        const val T_DEMOTE = "demote_admin"
        const val T_TRANSFER = "transfer_owner"
        const val T_DISSOLVE = "dissolve_channel"
        const val T_SET_PASSWORD = "set_password"
        const val T_SET_ANNOUNCEMENT = "set_announcement"

        val TARGETED = setOf(T_KICK, T_MUTE, T_UNMUTE, T_PROMOTE, T_DEMOTE, T_TRANSFER)
        val ADMIN_COMMANDS = setOf(T_KICK, T_MUTE, T_UNMUTE)
        val MEMBER_COMMANDS = TARGETED + setOf(T_LEAVE, T_START_TALK, T_STOP_TALK, T_MEMBER_LIST_REQUEST,
            T_SET_FOREGROUND, T_DISSOLVE, T_SET_PASSWORD, T_SET_ANNOUNCEMENT)
        val FEEDBACK_FIELDS = setOf("text", "lang", "app_ver", "app_build", "device")

        val CHANNEL_ID = Regex("[0-9]{6,8}")
        val SAFE_NAME = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")
        val DISPOSITION_NAME = Regex("[; ]name=\"([^\"]*)\"")
        val DISPOSITION_FILENAME = Regex("filename=\"([^\"]*)\"")
        val REPLAY_MAGIC = "PTTH".encodeUtf8()

        val MESSAGES = mapOf(
            1001 to "bad request", 1002 to "channel id must be 6-8 digits", 1003 to "wrong channel password",
            1004 to "channel is full", 1005 to "nickname must be 1-30 bytes", 1006 to "permission denied",
            1007 to "member not found", 1008 to "you were removed from this channel",
            1009 to "protocol version not supported", 1010 to "not in a channel",
            1011 to "announcement too long", 1012 to "session expired", 1013 to "server busy",
        )
    }
}

/** Starts the stub server: args[0] = port (default 8765), args[1] = data dir (default target/ptt-server-data). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val dir = File(args.getOrNull(1) ?: "target/ptt-server-data")
    val server = PttServer(dir).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("PTT stub server: ${server.wsUrl()}  (HTTP ${server.httpBase()}/api/v1, data ${dir.absolutePath})")
    Thread.currentThread().join()
}
