/*
 * Lists the voice messages of one channel code and life, both taken from the launching intent. The
 * messages are loaded from ChatStore on a worker thread and passed to VoiceMsgAdapter on the UI
 * thread. Tapping a message either stops it or starts it through the shared AudioMsgPlayer.
 * Playback and the player's state listener are cleared when the activity is destroyed.
 */
package com.quabeto.walkietalkie.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.AudioMsgPlayer
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore

/**
 * 歷史詳情：一次進入到離開的所有語音通聯，可重播。
 * 重用 VoiceMsgAdapter（訊息膠囊）＋ AudioMsgPlayer（播放）。
 */
class ChatHistoryDetailActivity : AppCompatActivity() {

    private lateinit var voiceAdapter: VoiceMsgAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)

        // With no extras, the query uses an empty code and life 1.
        val code = intent.getStringExtra("code") ?: ""
        val life = intent.getIntExtra("life", 1)
        findViewById<TextView>(R.id.detailBackBtn).setOnClickListener { finish() }
        // If no title is passed, the raw channel code is shown instead.
        findViewById<TextView>(R.id.detailTitle).text =
            intent.getStringExtra("title") ?: code

        val rv = findViewById<RecyclerView>(R.id.detailVoiceList)
        rv.layoutManager = LinearLayoutManager(this)
        voiceAdapter = VoiceMsgAdapter { msg -> togglePlay(msg) }
        rv.adapter = voiceAdapter

        Thread({
            val msgs = ChatStore.messages(code, life)
            runOnUiThread { voiceAdapter.submit(msgs) }
        }, "ptt-history-detail").start()
    }

    override fun onDestroy() {
        AudioMsgPlayer.stop()
        // Removes the shared player's state listener so it does not keep calling into this
        // destroyed screen.
        AudioMsgPlayer.setOnState(null)
        super.onDestroy()
    }

    private fun togglePlay(msg: ChatMsg) {
        // Tapping the message that is playing stops it; any other message first calls
        // stopForLiveTalk and then starts its own playback.
        if (AudioMsgPlayer.activeMsgId == msg.messageId) {
            AudioMsgPlayer.stop()
        } else {
            AudioMsgPlayer.stopForLiveTalk()
            AudioMsgPlayer.play(msg)
        }
    }
}
