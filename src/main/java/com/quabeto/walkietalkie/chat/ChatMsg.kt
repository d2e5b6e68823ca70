/*
 * Holds one chat message with an audio clip: channel, sender details, clip duration, local path
 * and waveform values, creation time and receive state.
 */
package com.quabeto.walkietalkie.chat

/**
 * Only the last three properties have defaults, so a call that names none of them must pass the
 * first eleven.
 */
data class ChatMsg(
    val messageId: String,
    val channelCode: String,
    val life: Int,
    val clientId: String,
    val nickname: String,
    val isOwner: Boolean,
    val isSelf: Boolean,
    val audioDurationSec: Int,
    val audioLocalPath: String,
    val wave: FloatArray,
    val tsCreate: Long,
    val recvState: String = "",
    val serverTs: Long = 0,
    val audioFileExists: Boolean = true
)
