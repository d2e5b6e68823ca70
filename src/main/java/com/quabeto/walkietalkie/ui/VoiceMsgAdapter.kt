/*
 * Binds a list of voice chat messages into RecyclerView rows, where each row contains both a self
 * layout and an other-user layout and only one of them is shown. The adapter keeps its own copy of
 * the messages: submit replaces the whole list, while add, updateRecvState and updateServerTs
 * change one entry and notify only that position. While binding, the previous item decides whether
 * a row starts a new sender group, and that controls the header, avatar and indentation. The
 * playingId and playingProgress fields are read only at bind time, so a caller must set them and
 * then trigger a rebind to move the waveform highlight.
 */
package com.quabeto.walkietalkie.ui

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.view.WaveformView

import java.util.Calendar
import java.util.Locale

/**
 * 语音消息列表适配器（整块点击播放/重播 + 播放进度高亮 + 声纹波形）。
 */
class VoiceMsgAdapter(private val onMsgClick: (ChatMsg) -> Unit)
    : RecyclerView.Adapter<VoiceMsgAdapter.VH>() {

    /**
     * Backing list; it is changed only through the methods below, so that each change is paired
     * with a matching notify call.
     */
    private val items = ArrayList<ChatMsg>()
    /** 正在播放/暂停中的消息 id（空=无进度显示）。 */
    @Volatile var playingId: String? = null
    /**
     * Passed to the waveform only for the row whose messageId equals playingId; every other row is
     * bound with 0.
     */
    @Volatile var playingProgress: Float = 0f

    /**
     * Clears and refills in place, then forces a full rebind, because each row's group-start flag
     * depends on its neighbour.
     */
    fun submit(list: List<ChatMsg>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    /**
     * Notifying only the new last row is enough, because a row's group start depends only on the
     * row before it, not the one after.
     */
    fun add(msg: ChatMsg) { items.add(msg); notifyItemInserted(items.size - 1) }
    fun find(messageId: String): ChatMsg? = items.find { it.messageId == messageId }
    fun updateRecvState(messageId: String, state: String) {
        val i = items.indexOfFirst { it.messageId == messageId }
        // The message is replaced by a copy with the new state rather than mutated, then only that
        // position is rebound; unknown ids are ignored.
        if (i >= 0) { items[i] = items[i].copy(recvState = state); notifyItemChanged(i) }
    }

    /** 更新消息的服务器时间并刷新显示。 */
    fun updateServerTs(messageId: String, serverTs: Long) {
        val i = items.indexOfFirst { it.messageId == messageId }
        if (i >= 0) { items[i] = items[i].copy(serverTs = serverTs); notifyItemChanged(i) }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_voice_msg, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val msg = items[position]
        val self = msg.isSelf
        // 是否为该用户这一组的首条消息（名字/头像徽标只在首条显示）
        val prev = if (position > 0) items[position - 1] else null
        // Example: two consecutive other-user messages with the same clientId give the second
        // isGroupStart false; a self message after an other-user message starts a new group even
        // if the clientId matches.
        val isGroupStart = prev == null || prev.isSelf != msg.isSelf || prev.clientId != msg.clientId

        holder.rowSelf.visibility = if (self) View.VISIBLE else View.GONE
        holder.rowOther.visibility = if (self) View.GONE else View.VISIBLE

        holder.headerOther.visibility = if (!self && isGroupStart) View.VISIBLE else View.GONE
        holder.avatarOther.visibility = if (!self && isGroupStart) View.VISIBLE else View.GONE
        // Indent for follow-up rows equals the 36dp avatar plus an 8dp gap, so their bubbles line
        // up with the group's first bubble whose avatar is shown.
        val avatarW = 36.dp(holder.itemView) + 8.dp(holder.itemView)
        holder.rowOther.setPadding(if (!self && !isGroupStart) avatarW else 0, holder.rowOther.paddingTop,
            holder.rowOther.paddingRight, holder.rowOther.paddingBottom)
        // INVISIBLE keeps the self avatar's space, so follow-up self bubbles stay aligned, unlike
        // GONE used on the other side.
        if (self) holder.avatarSelf.visibility = if (isGroupStart) View.VISIBLE else View.INVISIBLE

        // 角色徽标
        if (!self) {
            holder.nickOther.text = msg.nickname
            // Visibility is set in both branches because holders are recycled and may still carry
            // a previous message's tag.
            if (msg.isOwner) {
                holder.ownerTagOther.visibility = View.VISIBLE
                holder.ownerTagOther.text = holder.ownerTagOther.context.getString(R.string.role_owner)
                holder.ownerTagOther.setTextColor(0xFFC2410C.toInt())
                holder.ownerTagOther.background = chipBg(0xFFFFF3E0.toInt())
            } else {
                holder.ownerTagOther.visibility = View.GONE
            }
        }

        val bubble = if (self) holder.waveSelf else holder.waveOther
        val durTv = if (self) holder.durSelf else holder.durOther
        // With no audio file, the waveform is hidden and the duration view shows a load-failure
        // string instead.
        val ok = msg.audioFileExists
        val playing = msg.messageId == playingId

        if (ok) {
            bubble.visibility = View.VISIBLE
            durTv.visibility = View.VISIBLE
            durTv.text = fmtDuration(msg.audioDurationSec)
            bubble.bind(msg, playing, if (playing) playingProgress else 0f)
        } else {
            bubble.visibility = View.GONE
            durTv.visibility = View.VISIBLE
            durTv.text = durTv.context.getString(R.string.audio_load_failed)
        }

        // 头像：昵称首字母 + 按 clientId 取色
        val avatar = if (self) holder.avatarSelf else holder.avatarOther
        avatar.text = initialOf(msg.nickname)
        // floorMod keeps the index non-negative for negative hash codes: a hash of -7 with six
        // colours gives 5, where % would give -1; the same clientId always maps to the same
        // colour.
        avatar.background = circleBg(avatarPalette[Math.floorMod(msg.clientId.hashCode(), avatarPalette.size)])

        // 元信息行（底部）：自己=时间；对方=接收状态 + 时间
        val chipShown = bindRecvChip(holder, msg)
        // Both helpers always run so their own views are reset; the result only affects the
        // other-side meta row.
        val timeShown = bindTime(if (self) holder.timeSelf else holder.timeOther, msg)
        holder.metaOther.visibility = if (!self && (chipShown || timeShown)) View.VISIBLE else View.GONE

        // 整块可点＝播放/重播
        holder.itemView.isEnabled = ok
        holder.itemView.alpha = if (ok) 1f else 0.55f
        // The listener captures this bind's message; rows without audio are disabled, dimmed to
        // 0.55 alpha and ignore clicks.
        holder.itemView.setOnClickListener { if (ok) onMsgClick(msg) }
    }

    /** 接收状态标签：仅对方消息且 recvState 非空时按状态显示。返回是否显示。 */
    private fun bindRecvChip(holder: VH, msg: ChatMsg): Boolean {
        val chip = holder.recvChipOther
        // Self messages and empty states hide the chip and report false, the same as an
        // unrecognised state.
        if (msg.isSelf || msg.recvState.isEmpty()) { chip.visibility = View.GONE; return false }
        val ctx = chip.context
        when (msg.recvState) {
            "unheard" -> { chip.visibility = View.VISIBLE; chip.text = ctx.getString(R.string.recv_unheard); chip.setTextColor(0xFFE65100.toInt()) }
            "heard" -> { chip.visibility = View.VISIBLE; chip.text = ctx.getString(R.string.recv_heard); chip.setTextColor(0xFF9E9E9E.toInt()) }
            "listened" -> { chip.visibility = View.VISIBLE; chip.text = ctx.getString(R.string.recv_listened); chip.setTextColor(0xFF0E7C86.toInt()) }
            else -> { chip.visibility = View.GONE; return false }
        }
        return true
    }

    /** 时间（服务器发送时间）显示在消息气泡底部。返回是否显示。 */
    private fun bindTime(tv: TextView, msg: ChatMsg): Boolean {
        // Prefers the server time and falls back to the creation time; if both are zero or
        // negative, the time view is hidden.
        val ts = if (msg.serverTs > 0) msg.serverTs else msg.tsCreate
        if (ts <= 0) { tv.visibility = View.GONE; return false }
        tv.visibility = View.VISIBLE
        tv.text = fmtServerTime(ts)
        return true
    }

    // M/d/HH:mm:ss（月/日不补零，时分秒补零）
    private fun fmtServerTime(ms: Long): String {
        // Uses the device's default time zone; MONTH is zero-based, hence +1, so 5 March at
        // 09:04:07 prints "3/5/09:04:07".
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return String.format(Locale.US, "%d/%d/%02d:%02d:%02d",
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }

    private fun circleBg(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color)
    }

    private fun chipBg(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = 4f; setColor(color)
    }

    private fun fmtDuration(sec: Int): String {
        // Example: 125 seconds gives "02:05"; minutes are not capped, so 3600 gives "60:00".
        val m = sec / 60; val s = sec % 60
        return String.format("%02d:%02d", m, s)
    }

    // 首字符：字母或数字取大写，否则用“?”占位
    private fun initialOf(nick: String): String {
        // Leading spaces are trimmed: " bob" gives "B", "#x" gives "?", and an empty or blank
        // nickname gives "?".
        val c = nick.trim().firstOrNull() ?: '?'
        return if (Character.isLetterOrDigit(c)) Character.toUpperCase(c).toString() else "?"
    }

    // 头像配色
    private val avatarPalette = intArrayOf(
        0xFF378ADD.toInt(), 0xFF1D9E75.toInt(), 0xFFD85A30.toInt(),
        0xFFD4537E.toInt(), 0xFF7F77DD.toInt(), 0xFFBA7517.toInt()
    )

    /**
     * Converts dp to pixels, truncating; 44 dp at density 2.75 gives 121 px.
     */
    private fun Int.dp(v: View): Int = (this * v.resources.displayMetrics.density).toInt()

    /**
     * Looks up every view of both the self and other layouts once per inflated row, so binding
     * only toggles and fills them.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val rowOther: LinearLayout = v.findViewById(R.id.rowOther)
        val rowSelf: LinearLayout = v.findViewById(R.id.rowSelf)
        val avatarOther: TextView = v.findViewById(R.id.avatarOther)
        val headerOther: LinearLayout = v.findViewById(R.id.headerOther)
        val nickOther: TextView = v.findViewById(R.id.nickOther)
        val ownerTagOther: TextView = v.findViewById(R.id.ownerTagOther)
        val bubbleOther: LinearLayout = v.findViewById(R.id.bubbleOther)
        val waveOther: WaveformView = v.findViewById(R.id.waveOther)
        val durOther: TextView = v.findViewById(R.id.durOther)
        val timeOther: TextView = v.findViewById(R.id.timeOther)
        val metaOther: LinearLayout = v.findViewById(R.id.metaOther)
        val recvChipOther: TextView = v.findViewById(R.id.recvChipOther)
        val timeSelf: TextView = v.findViewById(R.id.timeSelf)
        val bubbleSelf: LinearLayout = v.findViewById(R.id.bubbleSelf)
        val waveSelf: WaveformView = v.findViewById(R.id.waveSelf)
        val durSelf: TextView = v.findViewById(R.id.durSelf)
        val avatarSelf: TextView = v.findViewById(R.id.avatarSelf)
    }
}
