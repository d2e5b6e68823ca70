/*
 * Shows a dialog of settings the user can change so the process is kept alive in the background,
 * and opens the matching system or vendor screens. The dialog lists fixed rows first, then rows
 * picked by a lowercase substring match on manufacturer plus brand. When the dialog is built, each
 * row is probed once to show a green done tag or a red note. Each row with an action gets a button
 * that opens a settings screen, and every route falls back to the app details page. One flag,
 * shared by the button listeners and the dismiss listener, records whether the user left for a
 * system screen; maybeShow uses it to decide whether to call onDone.
 */
package com.quabeto.walkietalkie.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.button.MaterialButton
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import java.util.Locale

/**
 * Guides the user to whitelist the app so Android / ROM does not kill the process in
 * the background. The guide spells out the ROM path with real item names, shows live
 * pass/fail state, and offers jump buttons (deep-link when the vendor component exists,
 * otherwise app-details page).
 */
object KeepAliveGuide {

    /**
     * Preference flag; once true, maybeShow skips the dialog and calls onDone at once. It is
     * written on every dismissal, whether or not a button was tapped.
     */
    private const val KEY_ASKED = "keep_alive_guide_v2_asked"

    /** [onDone] runs when the flow truly concludes (dismissed without jumping out). */
    fun maybeShow(activity: AppCompatActivity, onDone: () -> Unit = {}) {
        if (PttApp.prefs.getBoolean(KEY_ASKED, false)) {
            onDone(); return
        }
        // The flag is stored on any dismissal, so the guide appears at most once through this
        // path. onDone is skipped entirely when a row button was tapped before the dialog closed.
        showDialog(activity) { wentToSystem ->
            PttApp.prefs.edit().putBoolean(KEY_ASKED, true).apply()
            if (!wentToSystem) onDone()
        }
    }

    /**
     * Neither reads nor writes the preference flag, so it always shows the dialog, and its
     * dismissal has no effect.
     */
    fun show(activity: AppCompatActivity) = showDialog(activity) {}

    // -- device matching --------------------------------------------------------
    private fun deviceKey(): String = (Build.MANUFACTURER.orEmpty() + " " + Build.BRAND.orEmpty())
        .lowercase(Locale.US)

    /**
     * When manufacturer and brand are equal ignoring case, only the manufacturer is shown. When
     * both are present and differ, they are joined with a space. An empty manufacturer falls back
     * to the brand.
     */
    private fun deviceLine(): String {
        val m = Build.MANUFACTURER.orEmpty().trim()
        val b = Build.BRAND.orEmpty().trim()
        val brandPart = if (b.isNotEmpty() && !m.equals(b, true)) "$m $b".trim() else m.ifEmpty { b }
        return "$brandPart · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    }

    // -- rows -------------------------------------------------------------------
    private const val ACT_BATTERY = 1
    private const val ACT_NOTIF = 2
    private const val ACT_OVERLAY = 4
    /**
     * ACT_NONE hides the row button. ACT_DETAILS and any other unmatched code take the deep-link
     * or app-details branch in jump.
     */
    private const val ACT_NONE = 0
    private const val ACT_DETAILS = 3

    /**
     * A null probe means the row never shows a state tag. A null deepLink, or one returning null,
     * sends the button to the app details page.
     */
    private class Item(
        val titleRes: Int,
        val bodyRes: Int,
        val action: Int,
        /** Lazily produce a vendor deep-link intent; null → app details page. */
        val deepLink: (() -> Intent?)? = null,
        val probe: ((Context) -> ItemState)? = null,
    )

    /**
     * done wins over noteRes. A noteRes of 0 means "no note", so a row that is not done and has no
     * note shows no tag.
     */
    private class ItemState(val done: Boolean, val noteRes: Int = 0)

    private fun items(): List<Item> = buildList {
        // Universal rows that exist regardless of brand
        add(Item(R.string.ka_battery_title, R.string.ka_battery_path, ACT_BATTERY) {
            // The trailing lambda binds to the last constructor parameter, probe, not to deepLink.
            ItemState(ignoringBatteryOptimizations(it))
        })
        add(Item(R.string.ka_overlay_title, R.string.ka_overlay_path, ACT_OVERLAY) {
            ItemState(overlayAllowed(it))
        })
        add(Item(R.string.ka_notif_title, R.string.ka_notif_path, ACT_NOTIF) { ctx ->
            notifState(ctx)
        })
        // Lock-screen row is informational only: no settings button
        add(Item(R.string.ka_lock_title, R.string.ka_lock_path, ACT_NONE))
        /**
         * Brand rows always come after the four fixed rows.
         */
        addAll(brandItems())
    }

    /**
     * The first matching branch wins. For example, the key "xiaomi redmi" hits the second branch.
     * Samsung rows carry no deep link, so their buttons go straight to app details. The else row's
     * deep link resolves to null through vendorDeepLink's else branch.
     */
    private fun brandItems(): List<Item> {
        val k = deviceKey()
        return when {
            k.contains("samsung") -> listOf(
                Item(R.string.ka_samsung_bg_title, R.string.ka_samsung_bg_path, ACT_DETAILS),
                Item(R.string.ka_samsung_sleep_title, R.string.ka_samsung_sleep_path, ACT_DETAILS),
            )
            k.contains("xiaomi") || k.contains("redmi") || k.contains("poco") || k.contains("blackshark") -> listOf(
                Item(R.string.ka_xiaomi_auto_title, R.string.ka_xiaomi_auto_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
                Item(R.string.ka_xiaomi_battery_title, R.string.ka_xiaomi_battery_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
            )
            k.contains("huawei") || k.contains("honor") -> listOf(
                Item(R.string.ka_huawei_start_title, R.string.ka_huawei_start_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
                Item(R.string.ka_huawei_battery_title, R.string.ka_huawei_battery_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
            )
            k.contains("oppo") || k.contains("oneplus") || k.contains("realme") -> listOf(
                Item(R.string.ka_oppo_auto_title, R.string.ka_oppo_auto_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
                Item(R.string.ka_oppo_bg_title, R.string.ka_oppo_bg_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
            )
            k.contains("vivo") || k.contains("iqoo") -> listOf(
                Item(R.string.ka_vivo_bg_title, R.string.ka_vivo_bg_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
                Item(R.string.ka_vivo_auto_title, R.string.ka_vivo_auto_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
            )
            else -> listOf(
                Item(R.string.ka_other_bg_title, R.string.ka_other_bg_path, ACT_DETAILS, deepLink = { vendorDeepLink() }),
            )
        }
    }

    // -- dialog ------------------------------------------------------------------
    private fun showDialog(activity: AppCompatActivity, onDismiss: (Boolean) -> Unit) {
        // Inflated with no parent because the AlertDialog hosts the view.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_keepalive, null)
        view.findViewById<TextView>(R.id.kaDevice).text = deviceLine()
        view.findViewById<TextView>(R.id.kaDeviceHint).text = activity.getString(R.string.ka_hint)
        val list = view.findViewById<LinearLayout>(R.id.kaList)

        // Captured by every row's click listener and by the dismiss listener. Once set, it stays
        // true for the life of this dialog.
        var wentToSystem = false
        val inflater = LayoutInflater.from(activity)
        items().forEach { item ->
            val row = inflater.inflate(R.layout.dialog_ka_item, list, false)
            row.findViewById<TextView>(R.id.kaItemTitle).text = activity.getString(item.titleRes)
            row.findViewById<TextView>(R.id.kaItemBody).text = activity.getString(item.bodyRes)
            val state = row.findViewById<TextView>(R.id.kaItemDone)
            val btn = row.findViewById<MaterialButton>(R.id.kaItemBtn)

            // Each probe runs once while the dialog is built. The tags are not refreshed when the
            // user returns from a settings screen.
            val st = item.probe?.invoke(activity) ?: ItemState(false)
            when {
                st.done -> {
                    state.visibility = View.VISIBLE
                    state.setTextColor(C_OK)
                    state.text = activity.getString(R.string.ka_done_tag)
                }
                // Only reached when not done. A row with neither state leaves the tag's visibility
                // as inflated.
                st.noteRes != 0 -> {
                    state.visibility = View.VISIBLE
                    state.setTextColor(C_BAD)
                    state.text = activity.getString(st.noteRes)
                }
            }
            if (item.action != ACT_NONE) {
                btn.visibility = View.VISIBLE
                btn.text = activity.getString(R.string.keep_alive_btn_settings)
                btn.setOnClickListener {
                    // Set before jumping so the later dismiss reports that the user went to a
                    // system screen, even if the jump opened nothing.
                    wentToSystem = true
                    jump(activity, item)
                }
            }
            list.addView(row)
        }

        // Both the positive button and any other dismissal reach the dismiss listener, which
        // reports the flag exactly once per dismissal.
        AlertDialog.Builder(activity)
            .setTitle(R.string.keep_alive_title)
            .setView(view)
            .setPositiveButton(R.string.keep_alive_btn_ok) { d, _ -> d.dismiss() }
            .setOnDismissListener { onDismiss(wentToSystem) }
            .show()
    }

    // -- jump targets ---------------------------------------------------------------
    /** Public: whether the app is already exempt from battery optimizations. */
    fun isIgnoringBattery(ctx: Context): Boolean = ignoringBatteryOptimizations(ctx)

    /**
     * An already exempt app gets the app details page instead of the exemption request. If
     * starting the request throws, the app details page is opened instead.
     */
    fun openBatterySettings(activity: AppCompatActivity) {
        if (ignoringBatteryOptimizations(activity)) {
            openAppDetails(activity)
            return
        }
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${activity.packageName}"),
                )
            )
        } catch (_: Throwable) {
            openAppDetails(activity)
        }
    }

    private fun jump(activity: AppCompatActivity, item: Item) {
        when (item.action) {
            ACT_BATTERY -> openBatterySettings(activity)
            ACT_NOTIF -> openNotifSettings(activity)
            ACT_OVERLAY -> openOverlaySettings(activity)
            else -> {
                // The deep-link intent is built only on tap. It is started only if the package
                // manager resolves it, and a failed resolve or start falls through to the app
                // details page.
                val dl = item.deepLink?.invoke()
                if (dl != null && activity.packageManager.resolveActivity(dl, 0) != null) {
                    try { activity.startActivity(dl); return } catch (_: Throwable) {}
                }
                openAppDetails(activity)
            }
        }
    }

    /**
     * Tries three screens in order: the "ptt_bg" channel page (only if that channel exists), the
     * app-wide notification page, then app details. Below API 26, only the app details page is
     * tried.
     */
    private fun openNotifSettings(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bgChannelExists(activity)) {
            val ch = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "ptt_bg")
            try { activity.startActivity(ch); return } catch (_: Throwable) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            try { activity.startActivity(ch); return } catch (_: Throwable) {}
        }
        openAppDetails(activity)
    }

    /** MANAGE_OVERLAY_PERMISSION page, falling back to the app details page. */
    private fun openOverlaySettings(activity: AppCompatActivity) {
        val i = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}"),
        )
        // If the overlay permission page cannot be started, the app details page is opened
        // instead.
        try { activity.startActivity(i); return } catch (_: Throwable) {}
        openAppDetails(activity)
    }

    /**
     * NEW_TASK lets a non-Activity context start the screen. Any failure is swallowed, so nothing
     * opens and the caller is not told.
     */
    private fun openAppDetails(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {}
    }

    // -- state probes ---------------------------------------------------------------
    private fun ignoringBatteryOptimizations(ctx: Context): Boolean {
        // A missing or unexpected service counts as "not exempt".
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    private fun overlayAllowed(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /**
     * The SDK check short-circuits, so the channel is never queried below API 26.
     */
    private fun bgChannelExists(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            NotificationManagerCompat.from(ctx).getNotificationChannelCompat("ptt_bg") != null

    /**
     * App notifications off gives a red app-off note. Below API 26, enabled means done. A channel
     * with IMPORTANCE_NONE gives a red channel-off note. A missing channel is not done and has no
     * note. Any other importance is done.
     */
    private fun notifState(ctx: Context): ItemState {
        val enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        if (!enabled) return ItemState(false, R.string.ka_state_app_off)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return ItemState(true)
        return when (NotificationManagerCompat.from(ctx)
            .getNotificationChannelCompat("ptt_bg")
            ?.importance) {
            NotificationManagerCompat.IMPORTANCE_NONE -> ItemState(false, R.string.ka_state_ch_off)
            null -> ItemState(false)
            else -> ItemState(true)
        }
    }

    // -- vendor deep links (best-effort; verified against installed package before use) --
    private fun vendorDeepLink(): Intent? {
        // Uses the same substring groups and order as brandItems, so a row's deep link points at
        // the vendor screen for the same brand group. Both rows in a group share one intent.
        val k = deviceKey()
        return when {
            k.contains("xiaomi") || k.contains("redmi") || k.contains("poco") || k.contains("blackshark") ->
                cmp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            k.contains("huawei") || k.contains("honor") ->
                cmp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupMgrActivity")
            k.contains("oppo") || k.contains("oneplus") || k.contains("realme") ->
                cmp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupPermissionActivity")
            k.contains("vivo") || k.contains("iqoo") ->
                cmp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
            else -> null
        }
    }

    /**
     * Builds an explicit component intent without checking that the component exists. jump
     * resolves it before starting it.
     */
    private fun cmp(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * C_OK colours the done tag and C_BAD colours the notes.
     */
    private val C_OK = Color.parseColor("#07C160")
    private val C_BAD = Color.parseColor("#E54D42")
}
