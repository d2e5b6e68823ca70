/*
 * Robolectric test for the chat history screens. It stores one message burst for a fresh channel,
 * finds the channel's group row in the history list, and opens the detail screen from the intent
 * that click starts. In the detail screen it plays the message and checks that destroying the
 * screen stops playback.
 */
package com.quabeto.walkietalkie.ui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.AudioMsgPlayer
import com.quabeto.walkietalkie.chat.storeBurst
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatHistoryActivityTest {

    @Test fun historyListsTheGroupAndItsDetailPlaysAMessage() {
        val ch = newChannel()
        val msg = storeBurst(ch, 3, 50)
        val list = Robolectric.buildActivity(ChatHistoryActivity::class.java).setup().get()
        val lv = list.findViewById<ListView>(R.id.historyList)
        var row: View? = null
        waitUntil("group listed") {
            val a = lv.adapter
            // Each row is built through the adapter instead of read as a child of the list, so the
            // search does not depend on layout. A null adapter counts as zero rows, and polling
            // goes on.
            row = (0 until (a?.count ?: 0)).map { a.getView(it, null, lv) }
                .firstOrNull { it.findViewById<TextView>(android.R.id.text1).text.toString() == "$ch (3)" }
            row != null
        }
        row!!.performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(ChatHistoryDetailActivity::class.java.name, open.component!!.className)
        assertEquals(ch, open.getStringExtra("code"))
        // The 3 given to storeBurst shows up both in the row label and as the life extra.
        assertEquals(3, open.getIntExtra("life", 0))

        val ctl = Robolectric.buildActivity(ChatHistoryDetailActivity::class.java, open).setup()
        assertEquals("$ch (3)", ctl.get().findViewById<TextView>(R.id.detailTitle).text.toString())
        val rv = ctl.get().findViewById<RecyclerView>(R.id.detailVoiceList)
        waitUntil("message listed") { rv.adapter!!.itemCount == 1 }
        // A RecyclerView binds no view holders until it has a size. An exact 1080 by 1920 measure
        // and layout makes position 0 exist for the click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(msg.messageId, AudioMsgPlayer.activeMsgId)
        ctl.destroy()
        // Destroying the detail screen must clear the active message, so playback does not outlive
        // the screen.
        assertEquals(null, AudioMsgPlayer.activeMsgId)
    }
}
