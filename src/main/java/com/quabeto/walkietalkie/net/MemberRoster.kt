package com.quabeto.walkietalkie.net

import org.json.JSONArray

/**
 * The channel's member table, as last sent by the server (member_list) and patched by
 * mute_state_sync / role_sync.
 *
 * Writes happen on PttSession's single executor; [snapshot] is read from the main thread. The
 * list is immutable and replaced as a whole, so a reader always sees one consistent table.
 */
internal class MemberRoster {

    @Volatile private var members: List<PttSession.Member> = emptyList()

    fun clear() {
        members = emptyList()
    }

    fun snapshot(): List<PttSession.Member> = members

    fun findBySessionId(sid: Long): PttSession.Member? = members.firstOrNull { it.sessionId == sid }

    /** The member's nickname, or "" when the session id is not in the table. */
    fun nicknameOf(sid: Long): String = findBySessionId(sid)?.nickname ?: ""

    /**
     * Replaces the table with the server's members array; a null array counts as an empty one.
     * Returns true only when the parsed table differs from the previous one.
     */
    fun replace(arr: JSONArray?, myClientId: String, mySessionId: Long): Boolean {
        val next = ArrayList<PttSession.Member>(arr?.length() ?: 0)
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = o.optLong("session_id", 0)
                val cid = o.optString("client_id", "")
                // The client id decides when both sides have one; otherwise the session id does.
                val self = if (cid.isNotEmpty() && myClientId.isNotEmpty()) cid == myClientId
                           else sid != 0L && sid == mySessionId
                next += PttSession.Member(
                    sessionId = sid,
                    nickname = o.optString("nickname", ""),
                    role = o.optString("role", "member"),
                    muted = o.optBoolean("muted", false),
                    reconnecting = o.optBoolean("reconnecting", false),
                    isSelf = self,
                    clientId = cid,
                    joinedAt = o.optLong("joined_at", 0),
                    presence = o.optString("presence", "offline"),
                    kicked = o.optBoolean("kicked", false),
                )
            }
        }
        if (next == members) return false
        members = next
        return true
    }

    /** Client id of the member whose role is "owner", or null when the table has none. */
    fun ownerClientId(): String? = members.firstOrNull { it.role == "owner" }?.clientId

    /** Sets the muted flag of the matching member(s); true when anything changed. */
    fun updateMuted(sid: Long, clientId: String, muted: Boolean): Boolean =
        update(sid, clientId) { if (it.muted == muted) it else it.copy(muted = muted) }

    /** Sets the role of the matching member(s); true when anything changed. */
    fun updateRole(sid: Long, clientId: String, role: String): Boolean =
        update(sid, clientId) { if (it.role == role) it else it.copy(role = role) }

    /** Matches by session id, or by client id when one is given. */
    private inline fun update(sid: Long, clientId: String, f: (PttSession.Member) -> PttSession.Member): Boolean {
        val cur = members
        var changed = false
        val next = cur.map { m ->
            val hit = (sid != 0L && m.sessionId == sid) || (clientId.isNotEmpty() && m.clientId == clientId)
            if (!hit) m else f(m).also { if (it != m) changed = true }
        }
        if (changed) members = next
        return changed
    }
}
