/*
 * A plain JVM test of MemberRoster. replace loads a JSON member list and marks which entry is the
 * local client, while updateMuted and updateRole patch one member. Each returns true only when
 * something actually changed. member builds one entry, named "n" plus its session id.
 */
package com.quabeto.walkietalkie.net

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MemberRosterTest {

    private fun member(sid: Long, cid: String, role: String = "member") =
        JSONObject().put("session_id", sid).put("client_id", cid).put("nickname", "n$sid").put("role", role)

    @Test fun replaceAndPatchesReportChangesAndMatchMembers() {
        val r = MemberRoster()
        val list = JSONArray().put(member(1, "me", "owner")).put(member(2, "bob")).put(member(3, ""))
        fun selves() = r.snapshot().map { it.isSelf }

        assertTrue(r.replace(list, "me", 2))
        assertEquals(listOf(true, false, false), selves())   // the client id decides over session id 2
        // A parsed copy with the same content and the same self counts as no change.
        assertFalse(r.replace(JSONArray(list.toString()), "me", 2))
        // The same list with a new self does count as a change.
        assertTrue(r.replace(list, "", 3))
        assertEquals(listOf(false, false, true), selves())   // without a client id the session id does
        assertEquals("me", r.ownerClientId())

        assertTrue(r.updateMuted(2, "", true))
        assertFalse(r.updateMuted(2, "", true))
        // Session id 0 does not match anyone, yet client id "bob" still finds the member.
        assertTrue(r.updateRole(0, "bob", "admin"))
        assertFalse(r.updateRole(7, "nobody", "admin"))
        assertEquals(listOf(false, true, false), r.snapshot().map { it.muted })
        assertEquals(listOf("owner", "admin", "member"), r.snapshot().map { it.role })

        // A null list empties the roster, which is a change, and leaves no owner.
        assertTrue(r.replace(null, "me", 2))
        assertNull(r.ownerClientId())
    }
}
