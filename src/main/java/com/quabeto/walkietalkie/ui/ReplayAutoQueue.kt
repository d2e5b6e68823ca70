/*
 * Feeds queued voice messages one at a time into play, but only when the shared player is idle and
 * the screen is visible.
 */
package com.quabeto.walkietalkie.ui

import com.quabeto.walkietalkie.chat.AudioMsgPlayer
import com.quabeto.walkietalkie.chat.ChatMsg

import java.util.ArrayDeque

/**
 * 自动回放队列：新语音消息入队，播放空闲时弹出首项调 [play]；当前自动播放结束调 [onPlaybackFinished] 联动下一条。
 * 不可见时入队不播（可见性由 [isVisible] 判）。
 */
class ReplayAutoQueue(
    private val isVisible: () -> Boolean,
    private val play: (ChatMsg) -> Unit,
) {
    private val queue = ArrayDeque<ChatMsg>()
    private var autoPlayingId: String? = null

    fun enqueue(msg: ChatMsg) { queue.add(msg); tryNext() }

    /** 播放结束调一次；只有当前自动播放才联动下一条。 */
    fun onPlaybackFinished(msgId: String) {
        // Ids other than the one this queue started are ignored, so messages played by hand do not
        // advance the queue.
        if (autoPlayingId != null && autoPlayingId == msgId) { autoPlayingId = null; tryNext() }
    }

    /** 播放空闲时弹出下一条触发 [play]；不可见则积压。 */
    fun tryNext() {
        // Any message active in AudioMsgPlayer also blocks auto play, including one started
        // manually.
        if (autoPlayingId != null || AudioMsgPlayer.activeMsgId != null) return
        val next = queue.pollFirst() ?: return
        if (!isVisible()) { queue.addFirst(next); return }   // 不可见则放回队首积压
        autoPlayingId = next.messageId
        play(next)
    }

    /**
     * Drops pending items and forgets the current id; it does not stop playback.
     */
    fun clear() { autoPlayingId = null; queue.clear() }
}
