/*
 * Tests MgmtRetryQueue with an inline executor and inline main callback and a send that parses and
 * records each command. Its schedule records each delay and retry runnable and returns a one-day
 * future, so the test can check cancellation. submit turns a kick command into the given type and
 * records its result. reply builds an ack with an action, a code and an optional msg_id.
 */
package com.quabeto.walkietalkie.net

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MgmtRetryQueueTest {

    private val timers = Executors.newSingleThreadScheduledExecutor()
    private var canSend = true
    private val sent = ArrayList<JSONObject>()
    private val delays = ArrayList<Long>()
    private val retries = ArrayList<Runnable>()
    private val futures = ArrayList<ScheduledFuture<*>>()
    private val results = ArrayList<Pair<String, Boolean>>()
    private val q = MgmtRetryQueue(
        exec = { it.run() },
        send = { sent += JSONObject(it) },
        canSend = { canSend },
        schedule = { r, ms -> delays += ms; retries += r; timers.schedule({}, 1, TimeUnit.DAYS).also { futures += it } },
        onMain = { it() },
    )

    @After fun stopTimers() { timers.shutdownNow() }

    private fun submit(type: String) = q.submit(type, Proto.kickMember("c1").put("type", type)) { results += type to it }

    private fun reply(action: String, code: Int, msgId: String? = null) =
        q.onReply(JSONObject().put("type", "ack").put("action", action).put("code", code).apply { msgId?.let { put("msg_id", it) } })

    @Test fun repliesResolveByMsgIdOrElseByTheHeadsAction() {
        // All three are sent at once, each with its own msg_id, and each gets a pending retry.
        submit("kick_member"); submit("mute_member"); submit("promote_admin")
        val ids = sent.map { it.getString("msg_id") }
        assertEquals(3, ids.toSet().size)
        // An unknown msg_id matches nothing and changes nothing.
        reply("mute_member", 0, "unknown")
        reply("mute_member", 1006, ids[1])          // an error reply with the id fails it
        reply("promote_admin", 0)                   // no id and not the head: dropped
        reply("kick_member", 0)                     // no id: matched to the head by action
        reply("promote_admin", 0, ids[2])
        assertEquals(listOf("mute_member" to false, "kick_member" to true, "promote_admin" to true), results)
        // Resolving a command cancels its pending retry future.
        assertTrue(futures.take(3).all { it.isCancelled })
    }

    @Test fun unansweredCommandsRetryThenFailAndDrainResolvesTheRest() {
        submit("kick_member")
        // Each retry runs as it arrives, and the last one fails the command instead of scheduling
        // another.
        while (retries.isNotEmpty()) retries.removeAt(0).run()
        // The backoff doubles from 1 s and stops at 8 s, so five waits give five sends in all.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 8000L), delays)
        assertEquals(5, sent.size)
        // Resends reuse the first msg_id, so a late reply still matches.
        assertEquals(1, sent.map { it.getString("msg_id") }.toSet().size)
        assertEquals(listOf("kick_member" to false), results)

        canSend = false
        submit("mute_member")                       // cannot send: fails at once, nothing sent
        assertEquals(5, sent.size)
        canSend = true
        submit("demote_admin"); submit("transfer_owner")
        // Both pending commands resolve as successes at once, in submit order.
        q.drain(true)
        // sent[5] is demote_admin because mute_member was never sent.
        reply("demote_admin", 0, sent[5].getString("msg_id"))   // late reply after drain: ignored
        assertEquals(listOf("kick_member" to false, "mute_member" to false, "demote_admin" to true, "transfer_owner" to true), results)
    }
}
