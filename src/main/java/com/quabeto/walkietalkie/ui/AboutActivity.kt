package com.quabeto.walkietalkie.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quabeto.walkietalkie.BuildConfig
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.data.ServerConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

class AboutActivity : AppCompatActivity() {

    /**
     * Non-null only while the feedback dialog is open; a picked image is forwarded to it and
     * dropped if the dialog is gone.
     */
    private var feedbackDialog: FeedbackDialog? = null

    /**
     * registerForActivityResult must be called before the activity is started, which is why this
     * is a property initializer.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) feedbackDialog?.onImagePicked(uri)
    }

    /**
     * Blocks overlapping checks; the callback resets it whether or not the check succeeded.
     */
    private var checkingUpdate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<View>(R.id.aboutBackBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.aboutEmail).setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.about_contact_email)))
            // Without a mail app startActivity throws, and a toast reusing the update-failed
            // string is shown.
            runCatching { startActivity(i) }.onFailure { toast(R.string.about_update_failed) }
        }
        findViewById<TextView>(R.id.aboutVersion).text = "v${BuildConfig.VERSION_NAME} · build ${BuildConfig.VERSION_CODE}"
        // Uses the device's current year, so the line changes without a rebuild.
        findViewById<TextView>(R.id.aboutCopyright).text = getString(R.string.about_copyright_line, Calendar.getInstance().get(Calendar.YEAR))

        refreshUpdateRow()

        findViewById<View>(R.id.rowFeatures).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.about_features)
                .setMessage(R.string.about_features_body)
                .setPositiveButton(R.string.dialog_ok, null)
                .show()
        }
        findViewById<View>(R.id.rowFeedback).setOnClickListener { showFeedbackDialog() }
        findViewById<View>(R.id.rowUpdate).setOnClickListener { checkUpdate() }
        findViewById<View>(R.id.rowKeepAlive).setOnClickListener { KeepAliveGuide.show(this) }
        findViewById<View>(R.id.rowHealth).setOnClickListener { KeepAliveHealth.show(this) }
        findViewById<View>(R.id.rowLockPttAccessibility).setOnClickListener { openAccessibilityPtt() }
    }

    override fun onResume() {
        super.onResume()
        // 回到前台时继续挂起的安装
        UpdateManager.resumePendingInstall(this)
        refreshUpdateRow()
        refreshLockPttAccessibilityRow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放 dialog 引用
        feedbackDialog = null
    }

    private fun checkUpdate() {
        if (checkingUpdate) return
        checkingUpdate = true
        // The "checking" text stays until the callback rebinds the row.
        findViewById<TextView>(R.id.aboutUpdateSub).text = getString(R.string.about_checking)
        UpdateManager.checkAsync { info, ok ->
            checkingUpdate = false
            // The callback can arrive after the screen is closed; view work is then skipped,
            // though checkingUpdate has already been cleared.
            if (isFinishing || isDestroyed) return@checkAsync
            if (!ok) {
                refreshUpdateRow()
                toast(R.string.about_update_failed)
                return@checkAsync
            }
            refreshUpdateRow()
            // A successful check with null info means no newer version is available.
            if (info == null) toast(R.string.about_latest) else UpdateManager.showDialog(this, info)
        }
    }

    private fun refreshUpdateRow() {
        UpdateManager.bindRow(this, findViewById(R.id.updateDot), findViewById(R.id.aboutUpdateSub))
    }

    private fun showFeedbackDialog() {
        if (feedbackDialog != null) return  // 已显示，防重复触发
        // 关闭时回调清空引用
        feedbackDialog = FeedbackDialog(this, pickImage) { feedbackDialog = null }
        feedbackDialog?.show()
    }

    /** 本服务是否已被系统无障碍授予（列表内含本服务组件名） */
    private fun isAccessibilityPttEnabled(): Boolean {
        val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
        // FEEDBACK_ALL_MASK returns enabled services of every feedback type. The match compares
        // the package and the literal class name, so renaming PttAccessibilityService would make
        // this always return false.
        return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any {
            val si = it.resolveInfo.serviceInfo
            si.packageName == packageName && si.name == "com.quabeto.walkietalkie.service.PttAccessibilityService"
        }
    }

    private fun refreshLockPttAccessibilityRow() {
        val sub = findViewById<TextView>(R.id.lockPttAccessibilitySub)
        // Runs on each onResume, so returning from system settings shows the new state.
        sub.text = if (isAccessibilityPttEnabled()) getString(R.string.lock_ptt_a11y_sub_on) else getString(R.string.lock_ptt_a11y_sub_off)
    }

    /** 引导用户到系统无障碍设置里启用本服务 */
    private fun openAccessibilityPtt() {
        AlertDialog.Builder(this)
            .setTitle(R.string.lock_ptt_a11y_dialog_title)
            .setMessage(R.string.lock_ptt_a11y_dialog_msg)
            .setPositiveButton(R.string.lock_ptt_a11y_dialog_go) { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    .onFailure { toast(R.string.about_update_failed) }
            }
            .setNegativeButton(R.string.leave_confirm_no, null)
            .show()
    }

    private fun toast(resId: Int) = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()

    companion object {
        /** wsUrl(…/ws) → http(s)://host:port */
        fun httpBase(): String {
            val ws = ServerConfig.wsUrl()
            var s = when {
                ws.startsWith("wss://") -> "https://" + ws.removePrefix("wss://")
                ws.startsWith("ws://") -> "http://" + ws.removePrefix("ws://")
                else -> ws
            }.trimEnd('/')
            // Only a final /ws is removed; a path like /ws/x is left whole.
            if (s.endsWith("/ws")) s = s.dropLast(3)
            return s
        }

        /** 极简 HTTP JSON 调用（无三方库）；非 2xx 抛带状态码的异常，便于上层提示 */
        fun httpJson(base: String, method: String, body: JSONObject?, timeoutMs: Int,
                      headers: Map<String, String>? = null): JSONObject {
            // base is used as the full request URL, so callers append any endpoint path. A
            // non-HTTP scheme fails this cast.
            val conn = URL(base).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body must be written before responseCode is read, because reading
                    // responseCode sends the request.
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // errorStream may be null, for example when the error has no body, which yields
                // empty text.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // Example: a 404 with body "nf" throws "HTTP 404: nf".
                if (code !in 200..299) throw RuntimeException("HTTP $code: $txt")
                // A blank 2xx body gives an empty object; non-JSON text throws JSONException.
                return if (txt.isBlank()) JSONObject() else JSONObject(txt)
            } finally {
                // Runs on both success and thrown errors, so the connection is always released.
                conn.disconnect()
            }
        }
    }
}
