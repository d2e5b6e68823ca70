package com.quabeto.walkietalkie.chat

/**
 * One entry of the chat history list: the messages of one channel in one life (ChatStore.groups).
 */
data class ChatGroup(
    val channelCode: String,
    val life: Int,
    /** Number of messages in the group. */
    val count: Int,
    /** ts_create of the newest message (ms). */
    val lastTs: Long,
)
