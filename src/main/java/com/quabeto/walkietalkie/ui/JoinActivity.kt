/*
 * Presents the join form for a push-to-talk channel, checks and saves the channel, nickname and
 * password in PttApp.prefs, and calls PttSession.connect until the session is READY, then opens
 * TalkActivity. A manual join and an automatic rejoin from saved values share the same flags:
 * joining blocks repeat connects, autoJoining lets a manual click override an auto rejoin,
 * resumedNow keeps dialogs and the handover in the foreground, and handedToTalk marks that
 * TalkActivity now owns the session, so onDestroy must not leave it. The handover comes from
 * whichever arrives first: the connect callback, joinConnListener seeing READY, or onCreate,
 * onResume and maybeAutoRejoin finding READY. Update prompts wait in pendingUpdate until the page
 * is resumed.
 */
package com.quabeto.walkietalkie.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.quabeto.walkietalkie.BuildConfig
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.data.ServerConfig
import com.quabeto.walkietalkie.net.PttSession

class JoinActivity : AppCompatActivity() {

  private lateinit var channelInput: TextInputEditText
  private lateinit var passwordInput: TextInputEditText
  private lateinit var nicknameInput: TextInputEditText
  private lateinit var errorText: TextView
  private lateinit var joinBtn: MaterialButton
  private lateinit var langToggle: MaterialButton
  private lateinit var versionText: TextView
  private lateinit var chatHistoryBtn: MaterialButton

  /**
   * True from the start of a connect until its callback runs or onResume finds the connection
   * dropped. While true, the join and language buttons are disabled and maybeAutoRejoin does
   * nothing.
   */
  private var joining = false
  // 自动重入进行中（此时仍允许手动点击加入）
  private var autoJoining = false
  private var resumedNow = false  // guard: don't show prompt after onPause
  /**
   * Update info that passed shouldPrompt but is not yet shown. flushUpdatePush takes it and clears
   * it, so each prompt is shown at most once.
   */
  private var pendingUpdate: UpdateManager.Info? = null
  private var handedToTalk = false  // guard: 已把会话交给 TalkActivity，本页不得断开

  /**
   * Registered as a field initializer because the Activity Result API needs launchers registered
   * before the activity is started.
   */
  private val micPermission: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 从语言切换回来等情形：允许本页入场触发自动重入。
    PttSession.suppressAutoRejoin = false
    setContentView(R.layout.activity_join)

    channelInput = findViewById(R.id.channelInput)
    passwordInput = findViewById(R.id.passwordInput)
    nicknameInput = findViewById(R.id.nicknameInput)
    errorText = findViewById(R.id.errorText)
    joinBtn = findViewById(R.id.joinBtn)
    langToggle = findViewById(R.id.langToggle)
    versionText = findViewById(R.id.versionText)
    chatHistoryBtn = findViewById(R.id.chatHistoryBtn)
    versionText.text = "v${BuildConfig.VERSION_NAME} · build ${BuildConfig.VERSION_CODE}"

    // Clear data button: resets clientId, clears the chat store and the saved join values
    findViewById<MaterialButton>(R.id.clearDataBtn).setOnClickListener {
      // Removing ever_joined stops maybeAutoRejoin from connecting on later resumes.
      // updateChatHistoryBtn then hides the history entry unless ChatStore still reports entries.
      AlertDialog.Builder(this)
        .setTitle(R.string.clear_data_title)
        .setMessage(R.string.clear_data_msg)
        .setPositiveButton(R.string.btn_clear_data) { _, _ ->
          PttApp.resetClientId()
          ChatStore.clearAll()
          PttApp.prefs.edit()
            .remove("channel")
            .remove("nickname")
            .remove("password")
            .remove("avatar_uri")
            .remove("ever_joined")
            .apply()
          updateChatHistoryBtn()
          Toast.makeText(this, getString(R.string.clear_data_done), Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton(R.string.leave_confirm_no, null)
        .show()
    }

    // 聊天记录入口
    chatHistoryBtn.setOnClickListener { startActivity(Intent(this, ChatHistoryActivity::class.java)) }
    updateChatHistoryBtn()

    langToggle.text = getString(R.string.language_switch)
    langToggle.setOnClickListener { showLanguagePicker() }

    joinBtn.setOnClickListener { onJoinClicked() }

    findViewById<MaterialButton>(R.id.aboutBtn).setOnClickListener {
      startActivity(Intent(this, AboutActivity::class.java))
    }

    // Check for updates (throttled). The result is held until the activity is resumed
    // so the dialog isn't shown while the activity is in transition.
    startUpdatePush()

    // Restore last used values
    channelInput.setText(PttApp.prefs.getString("channel", ""))
    nicknameInput.setText(PttApp.prefs.getString("nickname", ""))
    passwordInput.setText(PttApp.prefs.getString("password", ""))

    // 从其它页面重新创建回本页且会话仍 READY：直接回到通话页
    if (PttSession.connState == PttSession.ConnState.READY) {
      // Set before leaving so onDestroy keeps the session. The return skips maybeAutoRejoin, which
      // would otherwise try the same handover.
      handedToTalk = true
      startTalkActivity()
      return
    }

    // 进入 App 自动登录回退：频道页加入成功过，且当前未在连接
    maybeAutoRejoin()
  }

  private fun updateChatHistoryBtn() {
    val hasAny = ChatStore.hasAny()
    val everJoined = PttApp.prefs.getBoolean("ever_joined", false)
    // A fresh install with an empty store and no ever_joined flag gives GONE. Either condition
    // alone makes it VISIBLE.
    chatHistoryBtn.visibility = if (hasAny || everJoined) View.VISIBLE else View.GONE
  }

  private fun showLanguagePicker() {
    val opts = PttApp.LANG_OPTIONS
    val items = opts.map { it.nativeName ?: getString(R.string.language_auto) }.toTypedArray()
    val cur = PttApp.currentLang()
    // Falls back to index 0 when no option's tag equals the current language.
    val checked = opts.indexOfFirst { it.tag == cur }.coerceAtLeast(0)
    AlertDialog.Builder(this)
      .setTitle(R.string.language_pref_title)
      .setSingleChoiceItems(items, checked) { d, which ->
        PttApp.saveLang(opts[which].tag)
        // Picking an item saves and applies the language at once. There is no separate confirm
        // step.
        PttApp.applyAppLocale()
        d.dismiss()
      }
      .setNegativeButton(R.string.leave_confirm_no, null)
      .show()
  }

  private fun onJoinClicked() {
    // Allow click through when autoJoining (joining stays true during auto-rejoin)
    if (joining && !autoJoining) return
    autoJoining = false
    errorText.visibility = View.GONE

    val channel = channelInput.text?.toString()?.trim().orEmpty()
    val password = passwordInput.text?.toString()?.trim().orEmpty()
    val nickname = nicknameInput.text?.toString()?.trim().orEmpty()
    val serverUrl = ServerConfig.wsUrl()

    // Validate channel
    if (!channel.matches(Regex("\\d{6,8}"))) { showError(getString(R.string.err_channel_format)); return }
    // The limit counts UTF-8 bytes, not characters: ten 3-byte CJK characters make 30 bytes and
    // pass, eleven make 33 and fail.
    if (nickname.isEmpty() || nickname.toByteArray(Charsets.UTF_8).size > 30) {
      showError(getString(R.string.err_nickname_format)); return
    }

    // Persist
    PttApp.prefs.edit()
      .putString("channel", channel)
      .putString("nickname", nickname)
      .putString("password", password)
      .apply()

    // Mic permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // The request is asynchronous, and the connect below starts without waiting for the user's
      // answer.
      micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    joining = true
    joinBtn.isEnabled = false
    // 加入/重连期间禁用语言切换
    langToggle.isEnabled = false
    joinBtn.text = getString(R.string.joining)

    // 挂监听：会话就绪即入场
    // A new join is this page's own until it is handed over again.
    handedToTalk = false
    // The listener is installed before connect, so a READY state can hand over even if the connect
    // callback is skipped.
    PttSession.setListener(joinConnListener)
    PttSession.connect(
      serverUrl,
      channel,
      PttApp.clientId(),
      password,
      nickname
    ) { ok, code, msg ->
      if (isDestroyed || isFinishing) return@connect
      joining = false
      joinBtn.isEnabled = true
      langToggle.isEnabled = true
      joinBtn.text = getString(R.string.btn_join)
      if (ok) {
        // 会话交给通话页
        handedToTalk = true
        PttSession.setListener(null)
        startTalkActivity()
      } else {
        // Known server codes get their own text. Any other code falls back to err_generic filled
        // with the server message.
        showError(errTextFor(code) ?: getString(R.string.err_generic, msg))
      }
    }
  }

  override fun onResume() {
    super.onResume()
    resumedNow = true
    // 先处理待安装的更新包
    val resumePending = UpdateManager.resumePendingInstall(this)
    // When an install is pending, the held prompt is dropped rather than shown over it.
    if (resumePending) {
      pendingUpdate = null
    } else {
      flushUpdatePush()
    }
    // Only a join started here and not yet handed over needs its state checked after the page was
    // away.
    if (joining && !handedToTalk) {
      // 加入途中回到本页：按当前连接状态处理
      when (PttSession.connState) {
        PttSession.ConnState.READY -> {
          handedToTalk = true
          PttSession.setListener(null)
          startTalkActivity()
        }
        PttSession.ConnState.JOINING, PttSession.ConnState.CONNECTING,
        PttSession.ConnState.RECONNECTING -> {}
        else -> {
          // 连接在加入途中断开 → 回到可操作的加入界面
          joining = false
          joinBtn.isEnabled = true
          langToggle.isEnabled = true
          joinBtn.text = getString(R.string.btn_join)
        }
      }
    }
    // 每次回到本页都尝试自动重入
    maybeAutoRejoin()
  }

  /**
   * With resumedNow false, flushUpdatePush keeps the prompt and joinConnListener ignores READY
   * until the next onResume.
   */
  override fun onPause() { resumedNow = false; super.onPause() }
  override fun onStop() {
    // 本页不可见时清除自动重入抑制
    PttSession.suppressAutoRejoin = false
    super.onStop()
  }

  /** 检查更新（节流）；需要提示时暂存，并在本页可见时弹出。 */
  private fun startUpdatePush() {
    // The callback may arrive in any lifecycle state, so it only stores the info and leaves
    // showing it to flushUpdatePush.
    UpdateManager.checkThrottled { info ->
      if (isFinishing || isDestroyed) return@checkThrottled
      if (UpdateManager.shouldPrompt(info)) {
        pendingUpdate = info
        flushUpdatePush()   // no-op if still paused / suppressed
      }
    }
  }

  private fun flushUpdatePush() {
    // While paused, the info stays in pendingUpdate, and onResume calls this again.
    if (!resumedNow) return
    // 已有待安装的更新包时，不再叠加更新弹窗。
    if (UpdateManager.hasPendingInstall()) return
    val info = pendingUpdate
    // Cleared before the null check, so a shown prompt is never shown twice.
    pendingUpdate = null
    info ?: return
    UpdateManager.showDialog(this, info)
  }

  override fun onDestroy() {
    super.onDestroy()
    // 已把会话交给 TalkActivity 时，不断开
    if (handedToTalk) return
    // 仍在连接或已就绪时释放会话
    val active = setOf(
      PttSession.ConnState.JOINING,
      PttSession.ConnState.CONNECTING,
      PttSession.ConnState.RECONNECTING,
      PttSession.ConnState.READY
    )
    val connAtDestroy = PttSession.connState
    if (connAtDestroy in active) {
      PttSession.leave()
    }
  }

  private fun startTalkActivity() {
    startActivity(Intent(this, TalkActivity::class.java))
  }

  // 只在会话就绪且本页在前台时入场
  private val joinConnListener = object : PttSession.Listener {
    override fun onConnState(state: PttSession.ConnState) {
      if (state != PttSession.ConnState.READY) return
      // A READY that arrives while paused is dropped here and picked up by onResume, through its
      // state check or maybeAutoRejoin.
      if (handedToTalk || isFinishing || isDestroyed || !resumedNow) return
      // 已禁止自动重入时不入场
      if (PttSession.suppressAutoRejoin) return
      // Flags are set before startTalkActivity so onDestroy and later READY events see the page as
      // handed over.
      handedToTalk = true
      joining = false
      autoJoining = false
      PttSession.setListener(null)
      startTalkActivity()
    }
  }

  /**
   * 按已保存的频道与昵称自动重新加入；会话已就绪时直接进入通话页。
   */
  private fun maybeAutoRejoin() {
    // 已在加入/重连中，不重复
    if (joining) return
    // 已禁止自动重入时跳过
    if (PttSession.suppressAutoRejoin) return
    // 会话已就绪但本页尚未入场：直接入场，不再重复 connect
    if (PttSession.connState == PttSession.ConnState.READY) {
      // A READY session that is already handed over needs nothing more. Returning prevents a
      // second TalkActivity.
      if (!handedToTalk) {
        handedToTalk = true
        PttSession.setListener(null)
        startTalkActivity()
      }
      return
    }
    // Without ever_joined, or with an empty saved channel or nickname, no automatic connect
    // starts.
    val ever = PttApp.prefs.getBoolean("ever_joined", false)
    val ch = PttApp.prefs.getString("channel", "").orEmpty()
    val nick = PttApp.prefs.getString("nickname", "").orEmpty()
    if (!ever || ch.isEmpty() || nick.isEmpty()) return
    // 当前有正在进行的连接时，不启动重连
    val state = PttSession.connState
    // A connect already in progress, even one not started by this page, is left running rather
    // than restarted.
    if (state == PttSession.ConnState.CONNECTING || state == PttSession.ConnState.JOINING ||
        state == PttSession.ConnState.RECONNECTING) return
    // 先重置会话状态，再开始下一次加入
    PttSession.resetForNextJoin()
    autoRejoinToTalk()
  }

  private fun autoRejoinToTalk() {
    // Values are read again from prefs, so the saved password is used, not what is typed in the
    // form.
    val ch = PttApp.prefs.getString("channel", "").orEmpty()
    val nick = PttApp.prefs.getString("nickname", "").orEmpty()
    val pass = PttApp.prefs.getString("password", "").orEmpty()

    if (ch.isEmpty() || nick.isEmpty()) return

    joining = true
    // autoJoining marks this connect as overridable by a manual click in onJoinClicked.
    autoJoining = true
    joinBtn.isEnabled = false
    langToggle.isEnabled = false
    joinBtn.text = getString(R.string.joining)

    // A new join is this page's own until it is handed over again.
    handedToTalk = false
    PttSession.setListener(joinConnListener)
    PttSession.connect(
      ServerConfig.wsUrl(),
      ch,
      PttApp.clientId(),
      pass,
      nick
    ) { ok, code, msg ->
      if (isDestroyed || isFinishing) return@connect
      // Both flags are cleared together so the next onResume may try another auto rejoin after a
      // failure.
      joining = false
      autoJoining = false
      joinBtn.isEnabled = true
      langToggle.isEnabled = true
      joinBtn.text = getString(R.string.btn_join)
      if (ok) {
        // 会话交给通话页
        handedToTalk = true
        PttSession.setListener(null)
        startTalkActivity()
      } else {
        showError(errTextFor(code) ?: getString(R.string.err_generic, msg))
      }
    }
  }

  private fun showError(msg: String) {
    errorText.text = msg
    errorText.visibility = View.VISIBLE
  }

  /** 服务端错误码到本地化文案；未知错误码返回 null。 */
  private fun errTextFor(code: Int): String? {
    // Codes 1014 and 1015 and any code outside 1001 to 1016 return null. For example, 1014 leads
    // the caller to err_generic with the server message.
    val resId = when (code) {
      1001 -> R.string.err_code_1001
      1002 -> R.string.err_code_1002
      1003 -> R.string.err_code_1003
      1004 -> R.string.err_code_1004
      1005 -> R.string.err_code_1005
      1006 -> R.string.err_code_1006
      1007 -> R.string.err_code_1007
      1008 -> R.string.err_code_1008
      1009 -> R.string.err_code_1009
      1010 -> R.string.err_code_1010
      1011 -> R.string.err_code_1011
      1012 -> R.string.err_code_1012
      1013 -> R.string.err_code_1013
      1016 -> R.string.err_code_1016
      else -> return null
    }
    return getString(resId)
  }
}
