/*
 * Keeps each management command pending until the server answers it. submit stamps the command
 * with its own msg_id, queues it and sends it, and sendWithRetry resends it on a growing delay.
 * The command leaves the queue when onReply matches it, when drain empties the queue, or when it
 * runs out of attempts. Each removal path cancels the scheduled resend and reports the result
 * through onMain. submit's work runs through exec, while resends run wherever schedule runs them.
 */
package com.quabeto.walkietalkie.net

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledFuture
import org.json.JSONObject

/**
 * 管理类 TCP 指令的"待确认 + 重试"队列。
 *
 * 设计：
 *  - 一条指令入队时生成唯一 msg_id，缓存 payload
 *  - 等待超时后退避重发（1s / 2s / 4s / 8s / 8s），最多 [MAX_ATTEMPT] 次后判定失败
 *  - 提交时不可发送则直接回调失败；[drain] 以给定结果清空全部待确认指令
 *  - 收到 ack/response 后凭 msg_id 出列
 *
 * 线程模型：
 *  - [submit]：在 [exec] 上执行；重试由 [schedule] 定时触发
 *  - 每次最终结果（ok/fail）一律用 [onMain] 回调
 */
class MgmtRetryQueue(
    private val exec: (Runnable) -> Unit,
    private val send: (String) -> Unit,
    private val canSend: () -> Boolean,
    private val schedule: (Runnable, Long) -> ScheduledFuture<*>,
    private val onMain: (() -> Unit) -> Unit,
) {
    /**
     * One queued command. attempt counts the sendWithRetry rounds so far, and task holds the next
     * scheduled resend so that removal can cancel it.
     */
    private class Pending(
        val msgId: String,
        val type: String,
        val payload: JSONObject,
        val cb: (Boolean) -> Unit,
        var attempt: Int = 0,
        var task: ScheduledFuture<*>? = null,
    )

    /**
     * Commands are kept in submit order, and the reply fallback in onReply only ever looks at the
     * head.
     */
    private val queue = ConcurrentLinkedQueue<Pending>()
    private var seq = 0L

    fun submit(type: String, payload: JSONObject, onResult: (Boolean) -> Unit) {
        exec.invoke(Runnable {
            if (!canSend()) {
                onMain { onResult(false) }
                return@Runnable
            }
            // The millisecond time plus this queue's own counter keeps two ids built in the same
            // millisecond apart.
            val msgId = "m" + System.currentTimeMillis() + "_" + (++seq)
            val raw = JSONObject()
            for (k in payload.keys()) raw.put(k, payload.opt(k))
            // msg_id is put after the copy, so it replaces any msg_id the caller's payload already
            // had, including one set by a Proto builder. Replies must echo this id to be matched
            // by id.
            raw.put("msg_id", msgId)
            val p = Pending(msgId, type, raw, onResult)
            queue.add(p)
            sendWithRetry(p)
        })
    }

    private fun sendWithRetry(p: Pending) {
        // Reached on the sixth round, once five rounds have been counted.
        if (p.attempt >= MAX_ATTEMPT) {
            removeByMsgId(p.msgId, false)
            return
        }
        // When sending is not possible, the round still counts, so a long outage uses up the
        // attempts and ends in failure.
        if (canSend()) {
            send.invoke(p.payload.toString())
        }
        // After the increment, attempt runs from 1 to 5, giving delays of 1000, 2000, 4000, 8000
        // and 8000 ms. Sends go out at 0, 1, 3, 7 and 15 s, and the round at 23 s fails the
        // command.
        p.attempt++
        val delay = (1000L shl (p.attempt - 1).coerceAtMost(3)).coerceAtMost(8000L)
        p.task = schedule.invoke(Runnable { sendWithRetry(p) }, delay)
    }

    /**
     * Removes only the first entry with this id. An id that is no longer queued, because it timed
     * out or was drained, is ignored.
     */
    private fun removeByMsgId(msgId: String, ok: Boolean) {
        val it = queue.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.msgId == msgId) {
                it.remove()
                p.task?.cancel(false)
                p.task = null
                onMain { p.cb(ok) }
                return
            }
        }
    }

    /**
     * Empties the queue and reports the same given result to every entry it polls.
     */
    fun drain(ok: Boolean) {
        while (true) {
            val p = queue.poll() ?: return
            p.task?.cancel(false)
            onMain { p.cb(ok) }
        }
    }

    fun onReply(obj: JSONObject) {
        val action = obj.optString("action")
        if (action.isEmpty()) return
        val msgId = obj.optString("msg_id", "")
        if (msgId.isNotEmpty()) {
            // A missing code reads as -1, so only an explicit code of 0 counts as success.
            val ok = (obj.optInt("code", -1) == 0)
            removeByMsgId(msgId, ok)
            return
        }
        // 回复不带 msg_id：按队首指令类型匹配兜底。
        if (queue.isEmpty()) return
        val p = queue.peek() ?: return
        // The fallback matches only when the oldest pending command's type equals the reply's
        // action. Anything else is left for its own reply or its retry timeout.
        if (p.type != action) return
        queue.poll()
        p.task?.cancel(false)
        p.task = null
        val ok = (obj.optInt("code", -1) == 0)
        onMain { p.cb(ok) }
    }

    private companion object {
        const val MAX_ATTEMPT = 5
    }
}
