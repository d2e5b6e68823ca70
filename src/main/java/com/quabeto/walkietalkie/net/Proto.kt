/*
 * Holds the protocol's constants and builds the outgoing JSON commands. The constants cover the
 * audio format, type strings, receive states, close codes, presence and roles. Every builder
 * starts a fresh JSONObject with its type, a msg_id from nextMsgId and a ts from nowMillis, then
 * adds its own fields. The id counter is the only state, and all builders share it. The six
 * builders that name a target member go through mgmt, so they differ only in their type string.
 */
package com.quabeto.walkietalkie.net

import org.json.JSONException
import org.json.JSONObject

/**
 * 对讲协议帧格式 / 字段名常量 + JSON 构造器。
 *
 * <p>客户端实现要点：
 * <ul>
 *     <li>音频：Opus 48 kHz，20 ms / 帧；</li>
 *     <li>所有 JSON 字段 snake_case；</li>
 *     <li>msg_id 客户端生成（前缀 + 时间戳 + 自增序号）。</li>
 * </ul>
 */
object Proto {

    // ---- 常量 ----
    const val PROTO_VER = 1

    /** Opus 48 kHz，20 ms 帧，24 kbps。 */
    const val SAMPLE_RATE = 48000
    const val FRAME_SAMPLES = 960         // SAMPLE_RATE * 20 / 1000
    const val OPUS_BITRATE = 24000
    const val AUDIO_HEADER_SIZE = 6

    /** 讲话 / 回放起点毫秒时间戳的字段名。 */
    const val F_TALK_START_MS = "talk_start_ms"
    const val F_REPLAY_START_MS = "replay_start_ms"

    /** 回放音频的魔数（"PTTH"）。 */
    val REPLAY_MAGIC = byteArrayOf('P'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(), 'H'.code.toByte())

    // ---- 类型 ----
    const val T_JOIN = "join_channel"
    /**
     * These are values of the type field. Only some are written by the builders below; the rest
     * are not produced anywhere in this object.
     */
    const val T_JOIN_RESULT = "join_result"
    const val T_LEAVE = "leave_channel"
    const val T_START_TALK = "start_talk"
    const val T_STOP_TALK = "stop_talk"
    const val T_TALK_GRANTED = "talk_granted"
    const val T_TALK_REJECTED = "talk_rejected"
    const val T_TALK_END = "talk_end"
    const val T_TALK_TIMEOUT = "talk_timeout"
    const val T_HEARTBEAT = "heartbeat"
    const val T_HEARTBEAT_ACK = "heartbeat_ack"
    const val T_ROLE_SYNC = "role_sync"
    const val T_MEMBER_LIST = "member_list"
    const val T_MEMBER_LIST_REQUEST = "member_list_request"
    const val T_MUTE_STATE_SYNC = "mute_state_sync"
    const val T_KICKED_NOTIFY = "kicked_notify"
    const val T_CHANNEL_DISSOLVED = "channel_dissolved"
    const val T_VOICE_REPLAY_BEGIN = "voice_replay_begin"
    const val T_VOICE_REPLAY_END = "voice_replay_end"
    const val T_ACK = "ack"
    const val T_ERROR = "error"
    const val T_SET_FOREGROUND = "set_foreground"

    // 管理操作
    const val T_KICK = "kick_member"
    /**
     * These go to mgmt through the targeted builders. Dissolve, set-password and set-announcement
     * carry no target, so each has its own builder instead.
     */
    const val T_MUTE = "mute_member"
    const val T_UNMUTE = "unmute_member"
    const val T_PROMOTE = "promote_admin"
    const val T_DEMOTE = "demote_admin"
    const val T_TRANSFER_OWNER = "transfer_owner"
    const val T_DISSOLVE = "dissolve_channel"
    const val T_SET_PASSWORD = "set_password"
    const val T_SET_ANNOUNCEMENT = "set_announcement"

    // 群公告
    const val T_ANNOUNCEMENT = "announcement"

    // 接收状态
    const val RECV_HEARD = "heard"
    const val RECV_LISTENED = "listened"
    const val RECV_UNHEARD = "unheard"

    // 关闭码
    const val CLOSE_KICKED = 4001
    const val CLOSE_DISSOLVED = 4002

    // ---- 在线状态 presence ----
    const val PRESENCE_ONLINE = "online"
    const val PRESENCE_LISTENING = "listening"
    const val PRESENCE_OFFLINE = "offline"

    // ---- 角色 ----
    const val ROLE_MEMBER = "member"
    const val ROLE_ADMIN = "admin"
    const val ROLE_OWNER = "owner"

    // ---- msg_id / ts ----

    private var msgSeq = 0L

    /**
     * Increments the shared counter, then joins the prefix, the current milliseconds and the
     * counter. At time T, with the counter reaching 3, prefix j gives j<T>_3. Prefixes repeat
     * across builders: p is used by stop_talk and set_password, and m by the member list request
     * and management commands. So the counter is what keeps ids built in the same millisecond
     * apart.
     */
    fun nextMsgId(prefix: String): String {
        ++msgSeq
        return prefix + System.currentTimeMillis() + "_" + msgSeq
    }

    /**
     * Every ts field comes from here, so all builders stamp wall-clock milliseconds.
     */
    fun nowMillis(): Long = System.currentTimeMillis()

    // ---- 上行指令构造器 ----

    fun joinChannel(channelId: String, password: String?, nickname: String,
                    clientId: String, restoreSessionId: Long): JSONObject =
        JSONObject().apply {
            put("type", T_JOIN)
            put("msg_id", nextMsgId("j"))
            put("ts", nowMillis())
            // Only the join command carries proto_ver.
            put("proto_ver", PROTO_VER)
            put("channel_id", channelId)
            // A null or empty password leaves the field out rather than sending an empty string.
            if (!password.isNullOrEmpty()) put("password", password)
            put("nickname", nickname)
            put("client_id", clientId)
            // Zero means there is no session to restore, so session_id is omitted; any other value
            // is sent unchanged.
            if (restoreSessionId != 0L) put("session_id", restoreSessionId)
        }

    fun leaveChannel(): JSONObject = JSONObject().apply {
        put("type", T_LEAVE)
        put("msg_id", nextMsgId("l"))
        put("ts", nowMillis())
    }

    fun startTalk(): JSONObject = JSONObject().apply {
        put("type", T_START_TALK)
        put("msg_id", nextMsgId("s"))
        put("ts", nowMillis())
    }

    fun stopTalk(): JSONObject = JSONObject().apply {
        put("type", T_STOP_TALK)
        put("msg_id", nextMsgId("p"))
        put("ts", nowMillis())
    }

    @Throws(JSONException::class)
    fun heartbeat(): JSONObject = JSONObject().apply {
        put("type", T_HEARTBEAT)
        put("msg_id", nextMsgId("h"))
        put("ts", nowMillis())
    }

    @Throws(JSONException::class)
    fun requestMemberList(): JSONObject = JSONObject().apply {
        put("type", T_MEMBER_LIST_REQUEST)
        put("msg_id", nextMsgId("m"))
        put("ts", nowMillis())
    }

    /** 通知服务端本端 App 进/出前台。 */
    @Throws(JSONException::class)
    fun setForeground(foreground: Boolean): JSONObject = JSONObject().apply {
        put("type", T_SET_FOREGROUND)
        put("msg_id", nextMsgId("f"))
        put("ts", nowMillis())
        put("foreground", foreground)
    }

    /**
     * Shared shape for the commands aimed at one member: type, an m-prefixed msg_id, ts and
     * target_client_id.
     */
    private fun mgmt(type: String, targetClientId: String): JSONObject = JSONObject().apply {
        put("type", type)
        put("msg_id", nextMsgId("m"))
        put("ts", nowMillis())
        put("target_client_id", targetClientId)
    }

    fun kickMember(targetClientId: String): JSONObject = mgmt(T_KICK, targetClientId)
    fun muteMember(targetClientId: String): JSONObject = mgmt(T_MUTE, targetClientId)
    fun unmuteMember(targetClientId: String): JSONObject = mgmt(T_UNMUTE, targetClientId)
    fun promoteMember(targetClientId: String): JSONObject = mgmt(T_PROMOTE, targetClientId)
    fun demoteMember(targetClientId: String): JSONObject = mgmt(T_DEMOTE, targetClientId)
    fun transferOwner(targetClientId: String): JSONObject = mgmt(T_TRANSFER_OWNER, targetClientId)

    fun dissolveChannel(): JSONObject = JSONObject().apply {
        put("type", T_DISSOLVE)
        put("msg_id", nextMsgId("d"))
        put("ts", nowMillis())
    }

    fun setPassword(pw: String): JSONObject = JSONObject().apply {
        put("type", T_SET_PASSWORD)
        put("msg_id", nextMsgId("p"))
        put("ts", nowMillis())
        // Unlike joinChannel, this builder sends an empty password too, so the password field is
        // always present.
        put("password", pw)
    }

    @Throws(JSONException::class)
    fun setAnnouncement(text: String): JSONObject = JSONObject().apply {
        put("type", T_SET_ANNOUNCEMENT)
        put("msg_id", nextMsgId("a"))
        put("ts", nowMillis())
        // The text is sent unchanged, so an empty string sends an empty announcement field.
        put("announcement", text)
    }
}
