/*
 * Binds a fixed list of PttSession.Member entries into RecyclerView rows. Each bind shows either a
 * stored avatar bitmap or a colored initial, plus exactly one role tag, an optional self tag, one
 * presence status and an optional join time. It also wires the row click to onMemberClick with
 * that member. All optional views are hidden first on every bind, so a recycled row never keeps
 * state from an earlier member.
 */
package com.quabeto.walkietalkie.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.data.AvatarStore
import com.quabeto.walkietalkie.net.PttSession

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 成员列表适配器。点击成员时回调 onMemberClick。 */
class MembersAdapter(
    private val items: List<PttSession.Member>,
    private val onMemberClick: (PttSession.Member) -> Unit,
) : RecyclerView.Adapter<MembersAdapter.VH>() {

    /**
     * Fallback avatar background colors; each member's color is picked from these by hashing
     * clientId.
     */
    private val palette = intArrayOf(
        0xFF378ADD.toInt(), 0xFF1D9E75.toInt(), 0xFFD85A30.toInt(),
        0xFFD4537E.toInt(), 0xFF7F77DD.toInt(), 0xFFBA7517.toInt()
    )

    /**
     * Holds each row's views, looked up once when the row is inflated rather than on every bind.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatarImg = v.findViewById<ImageView>(R.id.memberAvatarImg)
        val avatar = v.findViewById<TextView>(R.id.memberAvatar)
        val name = v.findViewById<TextView>(R.id.memberName)
        val ownerTag = v.findViewById<TextView>(R.id.memberOwnerTag)
        val adminTag = v.findViewById<TextView>(R.id.memberAdminTag)
        val memberTag = v.findViewById<TextView>(R.id.memberMemberTag)
        val selfTag = v.findViewById<TextView>(R.id.memberSelfTag)
        val status = v.findViewById<TextView>(R.id.memberStatus)
        val joined = v.findViewById<TextView>(R.id.memberJoined)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = items[position]
        val ctx = h.itemView.context

        // A locally stored bitmap wins; the image and letter views are toggled as a pair, so only
        // one of them is visible.
        val localBmp = AvatarStore.loadLocal(m.clientId)
        if (localBmp != null) {
            h.avatarImg.visibility = View.VISIBLE
            h.avatarImg.setImageBitmap(localBmp)
            h.avatar.visibility = View.GONE
        } else {
            h.avatar.visibility = View.VISIBLE
            h.avatarImg.visibility = View.GONE
            h.avatar.text = initialOf(m.nickname)
            // floorMod keeps the index in 0..5 even for negative hash codes: a hash of -7 gives 5.
            // The same clientId always maps to the same color.
            h.avatar.background = circle(palette[Math.floorMod(m.clientId.hashCode(), palette.size)])
        }

        h.name.text = m.nickname

        // Everything is reset because holders are reused; without this, a tag or join line from an
        // earlier member would stay on screen.
        h.ownerTag.visibility = View.GONE
        h.adminTag.visibility = View.GONE
        h.memberTag.visibility = View.GONE
        h.selfTag.visibility = View.GONE
        h.status.visibility = View.GONE
        h.joined.visibility = View.GONE

        // Only "owner" and "admin" are matched; any other role string, unknown values included,
        // falls back to the plain member tag.
        when (m.role) {
            "owner" -> {
                h.ownerTag.visibility = View.VISIBLE
                h.ownerTag.text = ctx.getString(R.string.role_owner)
                h.ownerTag.setTextColor(0xFFC2410C.toInt())
                h.ownerTag.background = chip(0xFFFFF3E0.toInt())
            }
            "admin" -> {
                h.adminTag.visibility = View.VISIBLE
                h.adminTag.text = ctx.getString(R.string.role_admin)
                h.adminTag.setTextColor(0xFF1E63A8.toInt())
                h.adminTag.background = chip(0xFFE8F1FB.toInt())
            }
            else -> {
                h.memberTag.visibility = View.VISIBLE
                h.memberTag.text = ctx.getString(R.string.role_member)
                h.memberTag.setTextColor(0xFF666666.toInt())
                h.memberTag.background = chip(0xFFEEEEEE.toInt())
            }
        }
        if (m.isSelf) {
            h.selfTag.visibility = View.VISIBLE
            h.selfTag.text = ctx.getString(R.string.me_suffix)
        }

        // The first match wins. A kicked member shows kicked even if also muted, and a muted
        // member who is offline shows muted.
        val (statusText, statusColor) = when {
            m.kicked -> R.string.presence_kicked to 0xFFC62828.toInt()
            m.muted -> R.string.tag_muted to 0xFFC62828.toInt()
            m.reconnecting -> R.string.tag_reconnecting to 0xFFE65100.toInt()
            m.presence == "listening" -> R.string.presence_listening to 0xFFE65100.toInt()
            m.presence == "offline" -> R.string.presence_offline to 0xFF999999.toInt()
            else -> R.string.presence_online to 0xFF07C160.toInt()
        }
        h.status.visibility = View.VISIBLE
        h.status.text = ctx.getString(statusText)
        h.status.setTextColor(statusColor)

        // A joinedAt of zero or less means no join time is known, and the line stays hidden.
        if (m.joinedAt > 0) {
            h.joined.visibility = View.VISIBLE
            h.joined.text = fmtJoined(ctx, m.joinedAt)
        }

        // The listener is set on every bind so it captures the member now shown in this reused
        // row.
        h.itemView.setOnClickListener { onMemberClick(m) }
    }

    private fun circle(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    /**
     * Rounded rectangle behind a role tag, with a corner radius of 4 pixels.
     */
    private fun chip(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = 4f; setColor(color)
    }

    /**
     * Returns the uppercase first non-blank character, or "?" when the name is blank or starts
     * with a symbol: " alice" gives "A" and "_x" gives "?".
     */
    private fun initialOf(nick: String): String {
        val ch = nick.trim().firstOrNull() ?: '?'
        return if (ch.isLetterOrDigit()) ch.uppercaseChar().toString() else "?"
    }

    companion object {
        /**
         * Formats millis as local date and time in the default locale and inserts it into
         * member_joined_at, creating a new formatter on each call. It sits in the companion so it
         * can be called without an adapter.
         */
        fun fmtJoined(ctx: Context, millis: Long): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return ctx.getString(R.string.member_joined_at, fmt.format(Date(millis)))
        }
    }
}
