/*
 * Shows past chat sessions as a list of groups from ChatStore, with one row per channel code and
 * life. The groups are read on a background thread, copied into the groups field on the UI thread,
 * and then given to a new GroupAdapter. Each row shows a title, a message count and the last
 * timestamp. Tapping a row opens ChatHistoryDetailActivity with that group's code, life and title
 * as extras. Row views are reused through a Holder kept in the view's tag.
 */
package com.quabeto.walkietalkie.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.ChatGroup
import com.quabeto.walkietalkie.chat.ChatStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 歷史訊息：依頻道與次數分組的列表；
 * 點一項進詳情看該次所有通聯（語音可重播）。
 */
class ChatHistoryActivity : AppCompatActivity() {

    /**
     * Changed only inside runOnUiThread, so the adapter always reads it on the UI thread.
     */
    private val groups = ArrayList<ChatGroup>()
    /**
     * Used only from getView on the UI thread, so this shared SimpleDateFormat is not reached from
     * two threads at once.
     */
    private val timeFmt = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history)

        findViewById<TextView>(R.id.historyBackBtn).setOnClickListener { finish() }

        listView = findViewById(R.id.historyList)
        // The empty view also shows before loading ends, because ListView treats a null adapter as
        // empty.
        listView.emptyView = findViewById(R.id.historyEmpty)

        load()
    }

    private fun load() {
        // ChatStore.groups() runs on a named worker thread so the query stays off the UI thread.
        Thread({
            val g = ChatStore.groups()
            runOnUiThread {
                groups.clear()
                groups.addAll(g)
                // Each load sets a fresh adapter instead of calling notifyDataSetChanged on an old
                // one.
                listView.adapter = GroupAdapter()
            }
        }, "ptt-history-list").start()
    }

    /**
     * A life of zero or less shows only the code; for example, code "A1" with life 3 becomes "A1
     * (3)".
     */
    private fun groupTitle(g: ChatGroup): String =
        if (g.life <= 0) g.channelCode else "${g.channelCode} (${g.life})"

    private inner class GroupAdapter : BaseAdapter() {
        override fun getCount() = groups.size
        override fun getItem(pos: Int) = groups[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
            val g = groups[pos]
            val h = holder(convert, parent)
            h.title.text = groupTitle(g)
            h.sub.text =
                "${getString(R.string.chat_count_fmt, g.count)} · ${timeFmt.format(Date(g.lastTs))}"
            // The listener is set again on every bind, so a reused row opens the group now at its
            // position, not the one it first showed.
            h.root.setOnClickListener {
                // The keys "code", "life" and "title" must match those read in
                // ChatHistoryDetailActivity.
                startActivity(
                    Intent(this@ChatHistoryActivity, ChatHistoryDetailActivity::class.java)
                        .putExtra("code", g.channelCode)
                        .putExtra("life", g.life)
                        .putExtra("title", groupTitle(g))
                )
            }
            return h.root
        }

        // 重用列的 Holder 存在 tag 中；新列才套用字色、字級與內距
        private fun holder(convert: View?, parent: ViewGroup): Holder {
            // Works because every row built below stores its Holder in its tag before it is
            // returned.
            if (convert != null) return convert.tag as Holder
            val root = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
            val t1 = root.findViewById<TextView>(android.R.id.text1)
            val t2 = root.findViewById<TextView>(android.R.id.text2)
            t1.setTextColor(0xFF181818.toInt()); t1.textSize = 16f
            t2.setTextColor(0xFF888888.toInt()); t2.textSize = 12f
            root.setPadding(dp(18), dp(14), dp(18), dp(14))
            val h = Holder(root, t1, t2)
            root.tag = h
            return h
        }

        /**
         * Turns dp into pixels and truncates the result; for example, at density 2.75, dp(18)
         * gives 49.5, which becomes 49.
         */
        private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    }

    private class Holder(val root: View, val title: TextView, val sub: TextView)
}
