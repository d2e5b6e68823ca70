/*
 * Shows and drives a push-to-talk session held by the PttSession singleton. One listener is
 * registered in onCreate and cleared in onDestroy, and each session event re-renders the status
 * line, banner, member list or voice list. Touch and volume-key presses both end in onPttDown and
 * onPttUp, which request and release the floor; while this client talks, a main-thread Runnable
 * polls the voice level into the wave bars. Stored voice messages come from ChatStore, new ones
 * arrive through onChatMessage, and unheard ones feed a ReplayAutoQueue that player-done callbacks
 * advance. Owner and admin actions, announcements and avatar upload run through dialogs that call
 * PttSession with ok callbacks, and an ended session sends the page to JoinActivity once.
 */
package com.quabeto.walkietalkie.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.AudioMsgPlayer
import com.quabeto.walkietalkie.chat.ChatMsg
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.data.AvatarStore
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.net.PttSession.ConnState
import com.quabeto.walkietalkie.service.PttService
import com.quabeto.walkietalkie.view.WaveBarsView

/**
 * 通话页：按住说话、收听他人、语音消息列表、成员与频道管理。
 * 会话本身属于 [PttSession]，本页只注册监听并展示；返回键不退出频道。
 */
class TalkActivity : AppCompatActivity() {

    /**
     * Main-thread handler shared with levelPoll and VolumePttKeys; onDestroy removes all of its
     * callbacks, so no poll or key timer runs after the page is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var channelText: TextView
    private lateinit var statusText: TextView
    private lateinit var waveBars: WaveBarsView
    private lateinit var pttButton: TextView
    private lateinit var announcementBox: View
    private lateinit var announcementText: TextView
    private lateinit var voiceList: RecyclerView

    private lateinit var voiceAdapter: VoiceMsgAdapter
    private lateinit var banner: TalkCloseBanner
    private lateinit var volumeKeys: VolumePttKeys

    /** 本页是否在前台（自动回放只在可见时进行）。 */
    private var visible = false
    /** 已离开本页（结束或退出），防止重复返回加入页。 */
    private var leaving = false

    /**
     * Holds the render lambda of the open member list dialog and is cleared when that dialog is
     * dismissed; onMembers and avatar upload invoke it, and null means no list is open.
     */
    private var membersRender: (() -> Unit)? = null
    /** Reloads the avatar in the open member detail of oneself. */
    private var selfAvatarRender: (() -> Unit)? = null

    /** Auto play waits while this page is hidden or a talk, own or remote, is on. */
    private val replayQueue = ReplayAutoQueue(
        isVisible = { visible && !PttSession.amTalking && PttSession.remoteTalkerSessionId == 0L },
        play = { msg -> playMsg(msg) },
    )

    /**
     * The result is ignored: a grant does not start talking, and the user has to press again so
     * onPttDown re-checks the permission.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * GetContent yields null when the picker is cancelled, and only a real Uri starts an upload.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadAvatar(uri)
    }

    /** 讲话时轮询录音强度喂给电平条。 */
    private val levelPoll = object : Runnable {
        override fun run() {
            // The loop ends itself once amTalking turns false and leaves the bars at zero, so
            // nothing has to cancel it when talking stops.
            if (!PttSession.amTalking) { waveBars.setLevel(0f); return }
            waveBars.setLevel(PttSession.voiceLevel)
            // Reschedules every 80 ms, about 12 level updates a second, for as long as the talk
            // lasts.
            handler.postDelayed(this, 80)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talk)

        channelText = findViewById(R.id.channelText)
        statusText = findViewById(R.id.statusText)
        waveBars = findViewById(R.id.waveBars)
        pttButton = findViewById(R.id.pttButton)
        announcementBox = findViewById(R.id.announcementBox)
        announcementText = findViewById(R.id.announcementText)
        voiceList = findViewById(R.id.voiceList)
        // Set once here; nothing else on this page rewrites the channel label.
        channelText.text = PttSession.channelId

        // A tap on a row toggles that message: it stops the message if it is playing and starts it
        // otherwise.
        voiceAdapter = VoiceMsgAdapter { msg -> togglePlay(msg) }
        // stackFromEnd anchors the list at the bottom, where new messages are appended.
        voiceList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        voiceList.adapter = voiceAdapter
        // Messages stored so far are shown first; the duplicate check in onChatMessage then keeps
        // a message that arrives again from being added twice.
        loadMessages()
        // Progress and done callbacks from the player redraw the rows and advance the auto-play
        // queue.
        AudioMsgPlayer.setOnState { id, progress, done -> onPlayState(id, progress, done) }

        banner = TalkCloseBanner(this, findViewById(R.id.closeBanner), findViewById(R.id.batteryBanner))
        // The close banner starts from the session deadline and is re-seeded on each onJoined.
        banner.seed(PttSession.deadlineMs)
        findViewById<View>(R.id.batteryBanner).setOnClickListener { KeepAliveGuide.openBatterySettings(this) }

        // Volume keys act as PTT only while the connection is READY; the highlight mirrors the
        // on-screen button's pressed look, and raiseVolume raises the voice-call stream with the
        // system volume UI.
        volumeKeys = VolumePttKeys(
            handler = handler,
            isActive = { PttSession.connState == ConnState.READY },
            onPttDown = { onPttDown() },
            onPttUp = { onPttUp() },
            onHighlight = { on -> pttButton.isPressed = on },
            raiseVolume = {
                (getSystemService(AUDIO_SERVICE) as AudioManager)
                    .adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            },
        )
        setupPttButton()

        findViewById<View>(R.id.topMenuBtn).setOnClickListener { v -> showTopMenu(v) }
        findViewById<View>(R.id.channelInfo).setOnClickListener { showMembers() }
        // Only the owner can edit; for other roles a tap on the announcement does nothing.
        announcementBox.setOnClickListener { if (PttSession.myRole == "owner") editAnnouncement() }
        showAnnouncement(PttSession.channelAnnouncement)

        // 返回键只把本页退到后台，不离开频道。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        // The listener is set before the service starts and before the first render, so state
        // changes from that point reach this page.
        PttSession.setListener(sessionListener)
        PttService.start(this)
        renderStatus()
        KeepAliveGuide.maybeShow(this)
    }

    override fun onResume() {
        super.onResume()
        // visible is set first so that the queue's visibility check passes when tryNext runs at
        // the end of this method.
        visible = true
        // 会话已在后台结束：直接回到加入页。
        if (PttSession.connState == ConnState.ENDED) { backToJoin(PttSession.endReason); return }
        PttSession.setUiForeground(true)
        PttSession.freshCheckOnResume()
        PttService.setUiVisible(true)
        banner.updateBattery()
        banner.updateClose()
        // Resumes auto play of unheard messages that was held back while the page was hidden.
        replayQueue.tryNext()
    }

    override fun onPause() {
        // Cleared first so the auto-play queue stops starting messages while hidden.
        visible = false
        volumeKeys.clearKeyState()
        // A volume key still held at pause time is released through the PTT-up path, as the key-up
        // will not reach this page.
        volumeKeys.releaseHeldWithPttUp()
        PttSession.setUiForeground(false)
        PttService.setUiVisible(false)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // The session outlives this page, so the listener is detached to stop callbacks into a
        // destroyed activity.
        PttSession.setListener(null)
        // Playback is stopped and the player callback cleared, because the callback reaches into
        // this page's adapter and queue.
        AudioMsgPlayer.stop()
        AudioMsgPlayer.setOnState(null)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        volumeKeys.onKeyEvent(event) || super.dispatchKeyEvent(event)

    // ---------------------------------------------------------------------
    // 会话事件
    // ---------------------------------------------------------------------

    private val sessionListener = object : PttSession.Listener {
        // The close banner is refreshed on every connection state change, along with the status
        // line.
        override fun onConnState(state: ConnState) { renderStatus(); banner.updateClose() }
        override fun onEnded(reason: PttSession.EndReason) = backToJoin(reason)
        // The deadline is re-seeded on each join, restored or not; the restored flag is not used
        // here.
        override fun onJoined(restored: Boolean) { banner.seed(PttSession.deadlineMs); renderStatus() }
        override fun onMembers(members: List<PttSession.Member>) { membersRender?.invoke() }
        override fun onSelfInfo(role: String, muted: Boolean) { renderStatus(); showAnnouncement(PttSession.channelAnnouncement) }
        override fun onSelfMutedChanged(muted: Boolean, permanent: Boolean) = renderStatus()
        override fun onRemoteTalkStart(nickname: String) {
            // A live talk interrupts message playback; the queue's visibility check then holds
            // auto play until onRemoteTalkEnd calls tryNext.
            AudioMsgPlayer.stopForLiveTalk()
            banner.noteActivity()
            renderStatus()
        }
        override fun onRemoteTalkEnd() { renderStatus(); replayQueue.tryNext() }
        override fun onSelfTalkGranted() {
            AudioMsgPlayer.stopForLiveTalk()
            banner.noteActivity()
            renderStatus()
            // Removing before posting keeps a single poll loop running even if the grant is
            // reported twice.
            handler.removeCallbacks(levelPoll)
            handler.post(levelPoll)
        }
        override fun onSelfTalkEnd(reason: String) {
            // Only the "timeout" reason shows a toast; other reasons just re-render.
            if (reason == "timeout") toast(R.string.event_timeout)
            renderStatus()
            replayQueue.tryNext()
        }
        override fun onTalkRejected(reason: String) =
            toast(if (reason == "muted") R.string.event_muted_block else R.string.event_busy)
        override fun onAnnouncement(text: String) = showAnnouncement(text)
        override fun onChatMessage(msg: ChatMsg) {
            // Drops messages for another channel or for another chat group key of this channel.
            if (msg.channelCode != PttSession.channelId || msg.life != PttSession.chatGroupKey()) return
            // An id already in the adapter is ignored, so it is neither shown nor queued twice.
            if (voiceAdapter.find(msg.messageId) != null) return
            voiceAdapter.add(msg)
            voiceList.scrollToPosition(voiceAdapter.itemCount - 1)
            // Only unheard messages are queued; heard or own messages are just listed.
            if (msg.recvState == "unheard") replayQueue.enqueue(msg)
        }
        override fun onChatMessageTime(messageId: String, serverTs: Long) = voiceAdapter.updateServerTs(messageId, serverTs)
    }

    /** 结束原因的提示后回到加入页；主动离开不提示。 */
    private fun backToJoin(reason: PttSession.EndReason?) {
        if (leaving) return
        leaving = true
        // 0 means no toast: null and every reason not listed map to it, while FAILED and
        // CONN_FAILED share one message.
        val msg = when (reason) {
            PttSession.EndReason.KICKED -> R.string.event_kicked
            PttSession.EndReason.DISSOLVED -> R.string.event_dissolved
            PttSession.EndReason.CHANNEL_GONE -> R.string.event_channel_gone
            PttSession.EndReason.FAILED, PttSession.EndReason.CONN_FAILED -> R.string.event_conn_failed
            else -> 0
        }
        if (msg != 0) toast(msg)
        // Emptied so nothing auto-plays after leaving.
        replayQueue.clear()
        // CLEAR_TOP with SINGLE_TOP returns to an existing JoinActivity in the task and drops the
        // screens above it, instead of stacking a new one.
        startActivity(Intent(this, JoinActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /** 状态行、按钮与电平条按当前会话状态刷新。 */
    private fun renderStatus() {
        val s = PttSession
        // The first matching case wins. For example, a muted member while someone else talks sees
        // that talker's name, not the muted hint, and reconnecting outranks everything.
        val (text, bg) = when {
            s.connState == ConnState.RECONNECTING -> getString(R.string.status_reconnecting) to R.drawable.bg_status_warn
            s.connState != ConnState.READY -> getString(R.string.status_connecting) to R.drawable.bg_status_warn
            s.amTalking -> getString(R.string.status_talking, s.myNickname) to R.drawable.bg_status_talking
            s.remoteTalkerSessionId != 0L -> getString(R.string.status_talking, s.remoteTalkerNickname) to R.drawable.bg_status_talking
            s.myMuted -> getString(R.string.status_muted_hint) to R.drawable.bg_status_warn
            else -> getString(R.string.status_listening) to R.drawable.bg_status_listening
        }
        statusText.text = text
        statusText.setBackgroundResource(bg)
        // The button label, its background and the wave bars all follow amTalking, so they flip
        // together on grant and on talk end.
        pttButton.text = getString(if (s.amTalking) R.string.release_to_stop else R.string.hold_to_talk)
        pttButton.setBackgroundResource(if (s.amTalking) R.drawable.bg_ptt_button_active else R.drawable.bg_ptt_button)
        waveBars.visibility = if (s.amTalking) View.VISIBLE else View.INVISIBLE
    }

    // ---------------------------------------------------------------------
    // 按住说话
    // ---------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPttButton() {
        // Returning true consumes every touch, so no click fires. ACTION_CANCEL counts as a
        // release, so an interrupted gesture still gives up the floor.
        pttButton.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.isPressed = true; onPttDown() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; onPttUp() }
            }
            true
        }
    }

    private fun onPttDown() {
        // Without the mic permission, the press only shows a hint and asks for the permission; no
        // talk is requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            statusText.text = getString(R.string.status_mic_needed)
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        PttSession.requestTalk()
    }

    private fun onPttUp() = PttSession.releaseTalk()

    // ---------------------------------------------------------------------
    // 语音消息
    // ---------------------------------------------------------------------

    /** Loads this channel's messages before the listener is set; unheard ones queue for auto play. */
    private fun loadMessages() {
        // The store is queried by channel id and chat group key, the same pair onChatMessage
        // filters on.
        val msgs = ChatStore.messages(PttSession.channelId, PttSession.chatGroupKey())
        voiceAdapter.submit(msgs)
        voiceList.scrollToPosition(msgs.size - 1)
        // Unheard messages are queued in stored order, so auto play starts with the earliest of
        // them.
        msgs.filter { it.recvState == "unheard" }.forEach { replayQueue.enqueue(it) }
    }

    private fun togglePlay(msg: ChatMsg) {
        // A tap on the message that is playing stops it; a tap on any other message goes through
        // playMsg.
        if (AudioMsgPlayer.activeMsgId == msg.messageId) AudioMsgPlayer.stop() else playMsg(msg)
    }

    /** 播放一条消息；未听的标为已听。 */
    private fun playMsg(msg: ChatMsg) {
        AudioMsgPlayer.play(msg)
        // The adapter's copy is checked because its state can be newer than the msg captured in
        // the queue; msg is used only when the adapter lacks it.
        val cur = voiceAdapter.find(msg.messageId) ?: msg
        if (cur.recvState == "unheard") {
            // Both the store and the adapter are updated, so the heard state persists and the row
            // redraws.
            ChatStore.updateRecvState(msg.messageId, "heard")
            voiceAdapter.updateRecvState(msg.messageId, "heard")
        }
    }

    private fun onPlayState(msgId: String, progress: Float, done: Boolean) {
        // On done, playingId becomes null; every progress tick redraws all rows through
        // notifyDataSetChanged.
        voiceAdapter.playingId = if (done) null else msgId
        voiceAdapter.playingProgress = progress
        voiceAdapter.notifyDataSetChanged()
        if (done) {
            // The finished id is reported to the queue before tryNext asks it for the next
            // message.
            replayQueue.onPlaybackFinished(msgId)
            replayQueue.tryNext()
        }
    }

    // ---------------------------------------------------------------------
    // 顶部菜单 / 频道管理
    // ---------------------------------------------------------------------

    private fun showTopMenu(anchor: View) {
        val pm = PopupMenu(this, anchor)
        pm.menuInflater.inflate(R.menu.menu_talk, pm.menu)
        // The management entry is only shown to the owner.
        pm.menu.findItem(R.id.menu_channel_mgmt).isVisible = PttSession.myRole == "owner"
        pm.setOnMenuItemClickListener { item -> onMenuItem(item.itemId); true }
        pm.show()
    }

    /** 菜单项处理。 */
    internal fun onMenuItem(id: Int) {
        when (id) {
            R.id.menu_listen -> {
                // The service is started before the task goes to the background, so listening goes
                // on while the page is hidden.
                PttService.start(this)
                toast(R.string.bg_started)
                moveTaskToBack(true)
            }
            R.id.menu_view_members -> showMembers()
            R.id.menu_channel_mgmt -> showChannelMgmt()
            R.id.menu_leave -> AlertDialog.Builder(this)
                .setTitle(R.string.leave_confirm_title)
                .setMessage(R.string.leave_confirm_msg)
                .setPositiveButton(R.string.leave_confirm_yes) { _, _ -> PttSession.leave() }
                .setNegativeButton(R.string.leave_confirm_no, null)
                .show()
        }
    }

    private fun showChannelMgmt() {
        // The when below matches these entries by index (0 members, 1 password, 2 dissolve), so a
        // change in their order has to change both.
        val items = arrayOf(getString(R.string.manage_members), getString(R.string.manage_change_pw), getString(R.string.manage_dissolve))
        AlertDialog.Builder(this)
            .setTitle(R.string.manage)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showMembers()
                    1 -> changePassword()
                    2 -> AlertDialog.Builder(this)
                        .setMessage(R.string.dissolve_confirm_msg)
                        .setPositiveButton(R.string.manage_dissolve) { _, _ -> PttSession.dissolveChannel { ok -> mgmtResult(ok) } }
                        .setNegativeButton(R.string.leave_confirm_no, null)
                        .show()
                }
            }
            .show()
    }

    private fun changePassword() {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.pw_prompt)
            .setView(input)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val pw = input.text.toString().trim()
                // The saved password is replaced only after the server confirms the change.
                PttSession.changePassword(pw) { ok ->
                    // 自动重入用保存的密码，跟随新密码更新。
                    if (ok) PttApp.prefs.edit().putString("password", pw).apply()
                    mgmtResult(ok)
                }
            }
            .setNegativeButton(R.string.leave_confirm_no, null)
            .show()
    }

    /**
     * Success is silent; only a failure shows a toast.
     */
    private fun mgmtResult(ok: Boolean) { if (!ok) toast(R.string.mgmt_failed) }

    // ---------------------------------------------------------------------
    // 公告
    // ---------------------------------------------------------------------

    private fun showAnnouncement(text: String) {
        val owner = PttSession.myRole == "owner"
        // The box shows when there is text or the user is the owner, so an owner can add one;
        // others see nothing while it is empty.
        announcementBox.visibility = if (text.isNotEmpty() || owner) View.VISIBLE else View.GONE
        // The owner hint only shows while the text is empty, and then only to owners, since the
        // box is hidden for everyone else.
        announcementText.text = if (text.isNotEmpty()) text else getString(R.string.announcement_hint_owner)
    }

    private fun editAnnouncement() {
        val input = EditText(this).apply {
            hint = getString(R.string.announcement_edit_hint)
            setText(PttSession.channelAnnouncement)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.announcement_edit_title)
            .setView(input)
            .setPositiveButton(R.string.announcement_save) { _, _ -> postAnnouncement(input.text.toString().trim()) }
            .setNeutralButton(R.string.announcement_clear) { _, _ -> postAnnouncement("") }
            .setNegativeButton(R.string.leave_confirm_no, null)
            .show()
    }

    private fun postAnnouncement(text: String) {
        when {
            // The length check comes first: over 200 characters is refused even when connected;
            // the posted toast appears right after sending, not on a server reply.
            text.length > ANNOUNCEMENT_MAX -> toast(R.string.announcement_too_long)
            PttSession.connState != ConnState.READY -> toast(R.string.announcement_failed)
            else -> { PttSession.postAnnouncement(text); toast(R.string.announcement_posted) }
        }
    }

    // ---------------------------------------------------------------------
    // 成员列表 / 成员详情
    // ---------------------------------------------------------------------

    private fun showMembers() {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_members, null)
        val header = v.findViewById<TextView>(R.id.membersHeader)
        val list = v.findViewById<RecyclerView>(R.id.membersList)
        // A single list is shared with the adapter; render clears and refills it from the latest
        // snapshot.
        val data = ArrayList<PttSession.Member>()
        val adapter = MembersAdapter(data) { m -> showMemberDetail(m) }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Lives as long as this dialog, so each clientId's avatar is fetched at most once per
        // opening.
        val requested = HashSet<String>()
        val render = {
            data.clear()
            data.addAll(PttSession.membersSnapshot())
            header.text = if (data.isEmpty()) getString(R.string.members_empty)
            else getString(R.string.members_presence_fmt, data.count { it.presence != "offline" }, data.size)
            adapter.notifyDataSetChanged()
            // 本地没有头像的成员各拉取一次，拿到后刷新列表。
            for (m in data) if (m.clientId.isNotEmpty() && !AvatarStore.hasLocal(m.clientId) && requested.add(m.clientId)) {
                // The list redraws only when a bitmap arrives; a failed load leaves it as it is.
                AvatarStore.asyncLoad(m.clientId, PttSession.channelId) { bmp -> if (bmp != null) adapter.notifyDataSetChanged() }
            }
        }
        render()
        // Registered so onMembers and avatar upload can redraw this open list; dismissal
        // unregisters it.
        membersRender = render
        AlertDialog.Builder(this)
            .setTitle(R.string.members_title)
            .setView(v)
            .setPositiveButton(R.string.dialog_ok, null)
            .setOnDismissListener { membersRender = null }
            .show()
    }

    /**
     * Any role other than "owner" or "admin" is shown as member.
     */
    private fun roleText(role: String) = getString(when (role) {
        "owner" -> R.string.role_owner
        "admin" -> R.string.role_admin
        else -> R.string.role_member
    })

    private fun showMemberDetail(m: PttSession.Member) {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_member_detail, null)
        v.findViewById<TextView>(R.id.mdName).text =
            if (m.isSelf) m.nickname + getString(R.string.me_suffix) else m.nickname
        v.findViewById<TextView>(R.id.mdRoleTag).text = roleText(m.role)
        // The first matching case wins: kicked over muted, muted over reconnecting, then presence.
        v.findViewById<TextView>(R.id.mdState).text = getString(when {
            m.kicked -> R.string.presence_kicked
            m.muted -> R.string.tag_muted
            m.reconnecting -> R.string.tag_reconnecting
            m.presence == "listening" -> R.string.presence_listening
            m.presence == "offline" -> R.string.presence_offline
            else -> R.string.presence_online
        })
        val joined = v.findViewById<TextView>(R.id.mdJoinedAt)
        // A joinedAt of 0 or less hides the row.
        if (m.joinedAt > 0) joined.text = MembersAdapter.fmtJoined(this, m.joinedAt) else joined.visibility = View.GONE
        v.findViewById<TextView>(R.id.myRoleText).text = roleText(PttSession.myRole)

        val img = v.findViewById<ImageView>(R.id.mdAvatarImg)
        val letter = v.findViewById<TextView>(R.id.mdAvatarLetter)
        // The first character after trimming, uppercased, if it is a letter or digit, else "?": "
        // ann" gives "A", "_x" gives "?".
        letter.text = m.nickname.trim().firstOrNull()?.takeIf { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
        // The letter is swapped for the image only when a bitmap arrives; otherwise the letter
        // stays.
        val loadAvatar = {
            AvatarStore.asyncLoad(m.clientId, PttSession.channelId) { bmp ->
                if (bmp != null) { img.setImageBitmap(bmp); img.visibility = View.VISIBLE; letter.visibility = View.GONE }
            }
        }
        loadAvatar()
        if (m.isSelf) {
            // Lets a successful avatar upload reload the picture in this open dialog.
            selfAvatarRender = loadAvatar
            v.findViewById<View>(R.id.mdAvatarBadge).visibility = View.VISIBLE
            v.findViewById<View>(R.id.mdAvatarBtn).apply {
                visibility = View.VISIBLE
                setOnClickListener { pickAvatar.launch("image/*") }
            }
        }

        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.member_dialog_title)
            .setView(v)
            .setPositiveButton(R.string.dialog_ok, null)
            .setOnDismissListener { if (selfAvatarRender === loadAvatar) selfAvatarRender = null }
            .show()
        val manage = v.findViewById<MaterialButton>(R.id.mdManageBtn)
        // With no actions the manage button keeps its layout visibility and gets no listener.
        val actions = mgmtActions(m)
        if (actions.isNotEmpty()) {
            manage.visibility = View.VISIBLE
            manage.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(m.nickname)
                    .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which ->
                        dlg.dismiss()
                        actions[which].second()
                    }
                    .show()
            }
        }
    }

    /**
     * 当前身份对 [m] 可做的管理操作：群主可做全部，管理员只能禁言/踢普通成员，不能对自己或已被踢的成员操作。
     */
    internal fun mgmtActions(m: PttSession.Member): List<Pair<Int, () -> Unit>> {
        val mine = PttSession.myRole
        // No action on oneself, on a kicked member, or on a member without a clientId.
        if (m.isSelf || m.kicked || m.clientId.isEmpty()) return emptyList()
        // A non-owner gets actions only as an admin facing a plain member; for example, an admin
        // facing another admin gets an empty list.
        if (mine != "owner" && !(mine == "admin" && m.role == "member")) return emptyList()
        val cid = m.clientId
        val out = ArrayList<Pair<Int, () -> Unit>>()
        // The owner's extra actions come first. For a member who is an admin, the owner gets
        // demote, transfer, mute or unmute, and kick: four entries.
        if (mine == "owner") {
            if (m.role == "admin") out += R.string.menu_demote to { PttSession.demoteMember(cid) { ok -> mgmtResult(ok) } }
            else out += R.string.menu_promote to { PttSession.promoteMember(cid) { ok -> mgmtResult(ok) } }
            // The ownership transfer is not started directly; it goes through a confirmation
            // dialog first.
            out += R.string.menu_transfer_owner to { confirmTransfer(m) }
        }
        if (m.muted) out += R.string.menu_unmute to { PttSession.unmuteMember(cid) { ok -> mgmtResult(ok) } }
        else out += R.string.menu_mute to { PttSession.muteMember(cid) { ok -> mgmtResult(ok) } }
        // Kick is always offered last, so its index is the list size minus one.
        out += R.string.menu_kick to { PttSession.kickMember(cid) { ok -> mgmtResult(ok) } }
        return out
    }

    private fun confirmTransfer(m: PttSession.Member) {
        AlertDialog.Builder(this)
            .setTitle(R.string.transfer_owner_title)
            .setMessage(getString(R.string.transfer_owner_msg, m.nickname))
            .setPositiveButton(R.string.transfer_owner_confirm) { _, _ ->
                PttSession.transferOwner(m.clientId) { ok ->
                    if (ok) toast(R.string.transfer_owner_done) else toast(R.string.mgmt_failed)
                }
            }
            .setNegativeButton(R.string.leave_confirm_no, null)
            .show()
    }

    /** 选图 → 压缩 → 上传为自己的头像。 */
    private fun uploadAvatar(uri: Uri) {
        // Reading and compression run on a worker thread; the upload call and the toasts run on
        // the UI thread.
        Thread({
            // Any failure to open or read, or a null stream, leaves bytes null.
            val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            // The image bytes go to AvatarStore.compress with AVATAR_PX, 256.
            val jpg = bytes?.let { AvatarStore.compress(it, AVATAR_PX) }
            runOnUiThread {
                if (jpg == null) { toast(R.string.avatar_pick_failed); return@runOnUiThread }
                // The upload is keyed by this client's id and channel. After it, the member list
                // redraws either way, and the own detail dialog reloads only on success.
                AvatarStore.upload(PttApp.clientId(), PttSession.channelId, jpg) { ok ->
                    toast(if (ok) R.string.avatar_saved else R.string.avatar_pick_failed)
                    membersRender?.invoke()
                    if (ok) selfAvatarRender?.invoke()
                }
            }
        }, "ptt-avatar-pick").start()
    }

    private fun toast(resId: Int) = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()

    private companion object {
        // Compared against String.length, so the limit counts UTF-16 units.
        const val ANNOUNCEMENT_MAX = 200
        const val AVATAR_PX = 256
    }
}
