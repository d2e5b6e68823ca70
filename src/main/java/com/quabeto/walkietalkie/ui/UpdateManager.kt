/*
 * Checks a server endpoint for a newer app build, stores the result in PttApp.prefs, and downloads
 * and launches the APK installer when asked. checkThrottled and checkAsync fetch the version data
 * on a background thread and write it to prefs. cachedUpdate, shouldPrompt and bindRow read only
 * those prefs, so the UI stays in step with the last successful check. downloadAndInstall saves
 * the file, records a pending-install marker and calls startInstall. If the install permission is
 * missing, resumePendingInstall later reuses that marker. Two AtomicBooleans allow one check and
 * one download at a time, and callbacks come back on the main looper.
 */
package com.quabeto.walkietalkie.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.quabeto.walkietalkie.BuildConfig
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app update: detects a newer build from /api/v1/version, caches the
 * result for the About row, downloads the APK and hands it to the package
 * installer via a FileProvider URI.
 */
object UpdateManager {

    /**
     * One release as reported by the version endpoint; build is compared against
     * BuildConfig.VERSION_CODE to decide whether it is newer.
     */
    data class Info(
        val version: String,
        val build: Int,
        val apkUrl: String,
        val notes: String,
        val force: Boolean,
    )

    /** Minimum interval between network checks in [checkThrottled]. */
    private const val CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L

    /**
     * Preference keys: the first group caches the latest Info, the others hold the ignored build,
     * last check time and pending install.
     */
    private const val KEY_APK_URL = "update_apk_url"
    private const val KEY_FORCE = "update_force"
    private const val KEY_IGNORED_BUILD = "update_ignored_build"
    private const val KEY_LAST_CHECK = "update_last_check_ms"
    private const val KEY_LATEST_BUILD = "update_latest_build"
    private const val KEY_LATEST_VERSION = "update_latest_version"
    private const val KEY_NOTES = "update_notes"
    private const val KEY_PENDING_APK = "update_pending_apk"
    private const val KEY_PENDING_BUILD = "update_pending_build"

    /**
     * A getter, so each access reads PttApp.prefs again rather than holding a reference taken at
     * object init.
     */
    private val prefs get() = PttApp.prefs

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a version check thread runs, so concurrent checkAsync calls start no second
     * request.
     */
    private val fetching = AtomicBoolean(false)
    /**
     * Set from download start until the result is posted to the main thread, giving one download
     * at a time.
     */
    private val downloading = AtomicBoolean(false)

    // --- caching ---

    fun cachedUpdate(): Info? {
        // The cached build is compared with the running build, so after the update is installed
        // the stale cache reads as null without being cleared.
        val build = prefs.getInt(KEY_LATEST_BUILD, 0)
        if (build <= BuildConfig.VERSION_CODE) return null
        val version = prefs.getString(KEY_LATEST_VERSION, "") ?: ""
        if (version.isEmpty()) return null
        return Info(
            version = version,
            build = build,
            apkUrl = prefs.getString(KEY_APK_URL, "") ?: "",
            notes = prefs.getString(KEY_NOTES, "") ?: "",
            force = prefs.getBoolean(KEY_FORCE, false),
        )
    }

    /** Should we pop the update dialog for this info? (newer + forced or not previously ignored). */
    fun shouldPrompt(info: Info?): Boolean {
        // Ignoring only suppresses that exact build; a newer build gets a prompt again, and forced
        // builds ignore the ignored value.
        info ?: return false
        if (info.build <= BuildConfig.VERSION_CODE) return false
        if (info.force) return true
        return info.build != prefs.getInt(KEY_IGNORED_BUILD, 0)
    }

    // --- network check ---

    /**
     * Throttled check: hits the network at most once per
     * [CHECK_INTERVAL_MS], otherwise returns the cached info immediately.
     * [onDone] receives the freshest known Info (or null).
     */
    fun checkThrottled(onDone: (Info?) -> Unit) {
        val sinceLast = System.currentTimeMillis() -
            prefs.getLong(KEY_LAST_CHECK, 0L)
        // If the last check was 3 hours ago, sinceLast is 10,800,000, below 43,200,000, so the
        // cache is used. A missing key (0) or a clock moved backwards (negative) falls outside the
        // range and triggers a network check.
        if (sinceLast in 0 until CHECK_INTERVAL_MS) {
            onDone(cachedUpdate())
            return
        }
        checkAsync { info, _ -> onDone(info) }
    }

    /**
     * Unthrottled check. Runs off the main thread; [onDone] fires on main
     * with (Info?, reachable). reachable=false means the check failed and
     * the cache was left untouched.
     */
    fun checkAsync(onDone: (Info?, Boolean) -> Unit) {
        // While another check is running, the caller gets the current cache at once with
        // reachable=true, on the calling thread rather than via mainHandler.
        if (!fetching.compareAndSet(false, true)) {
            onDone(cachedUpdate(), true)
            return
        }
        Thread({
            var info: Info? = null
            var reachable = true
            // Any exception from the request or parsing marks the check unreachable. A reply with
            // empty version or non-positive build leaves info null but reachable true, which
            // clears the cache below.
            runCatching {
                val j = AboutActivity.httpJson(
                    AboutActivity.httpBase() + "/api/v1/version", "GET", null, 10_000, null,
                )
                val version = j.optString("latest_version", "")
                val build = j.optInt("latest_build", 0)
                if (version.isNotEmpty() && build > 0) {
                    info = Info(
                        version = version,
                        build = build,
                        apkUrl = j.optString("apk_url", ""),
                        notes = j.optString("release_notes", ""),
                        force = j.optBoolean("force_update", false),
                    )
                }
            }.onFailure { reachable = false }
            // The timestamp is written even on failure, so checkThrottled also waits a full
            // interval after an unreachable check.
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            val resolved = info
            if (resolved != null && resolved.build > BuildConfig.VERSION_CODE) {
                save(resolved)
            } else if (reachable) {
                // Reachable but "no newer release": drop any stale cached update.
                clear()
            }
            // The flag is released before posting, so onDone may start another check.
            fetching.set(false)
            // The callback receives the cache read back rather than info, so it gets the same view
            // that bindRow and shouldPrompt use.
            mainHandler.post { onDone(cachedUpdate(), reachable) }
        }, "ptt-update-check").start()
    }

    // --- UI ---

    fun showDialog(activity: AppCompatActivity, info: Info) {
        if (activity.isFinishing || activity.isDestroyed) return
        // For forced updates the dialog cannot be dismissed by back or outside taps, and the
        // negative button records nothing, so shouldPrompt keeps returning true.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.about_has_update, info.version))
            .setMessage(info.notes.ifBlank { " " })
            .setPositiveButton(R.string.update_now) { _, _ ->
                if (info.apkUrl.isNotBlank()) {
                    downloadAndInstall(activity, info.apkUrl, info.build)
                } else {
                    toast(activity, R.string.update_download_failed)
                }
            }
            .setNegativeButton(R.string.update_ignore) { _, _ ->
                if (!info.force) markIgnored(info.build)
            }
            .setCancelable(!info.force)
            .show()
    }

    /**
     * Stores a single build number; a later call replaces the earlier ignored build.
     */
    fun markIgnored(build: Int) {
        prefs.edit().putInt(KEY_IGNORED_BUILD, build).apply()
    }

    /** Paint the About row from cache: dot + version when an update is known. */
    fun bindRow(activity: AppCompatActivity, dot: View, sub: TextView) {
        val info = cachedUpdate()
        dot.visibility = if (info != null) View.VISIBLE else View.GONE
        sub.text = if (info != null) {
            activity.getString(R.string.about_has_update, info.version)
        } else {
            activity.getString(R.string.about_update_sub, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        }
    }

    // --- download + install ---

    fun downloadAndInstall(activity: AppCompatActivity, apkUrl: String, build: Int) {
        // Every exit path below resets this flag: directly on early failure, otherwise on the main
        // thread after the download finishes.
        if (!downloading.compareAndSet(false, true)) return // one download at a time
        toast(activity, R.string.about_downloading)
        // A URL whose last segment is app-2.apk saves as app-2.apk; a segment without the .apk
        // suffix, or a parse failure, uses the fixed fallback name.
        val name = runCatching { Uri.parse(apkUrl).lastPathSegment }.getOrNull()
            ?.takeIf { it.endsWith(".apk") } ?: "PTT-Talkie-update.apk"
        // An app-specific external directory; it can be null when shared storage is unavailable,
        // which aborts before any thread starts.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dir == null) {
            downloading.set(false)
            toast(activity, R.string.update_download_failed)
            return
        }
        dir.mkdirs()
        // A file with the same name from an earlier download is overwritten by the new copy.
        val target = File(dir, name)
        Thread({
            val ok = runCatching {
                val conn = URL(apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                try {
                    val code = conn.responseCode
                    // Non-2xx responses throw inside runCatching, so they end up on the same
                    // failure path as network errors.
                    if (code !in 200..299) throw RuntimeException("HTTP $code")
                    conn.inputStream.use { inp ->
                        target.outputStream().use { out -> inp.copyTo(out) }
                    }
                } finally {
                    conn.disconnect()
                }
                true
            }.getOrDefault(false)
            if (ok) {
                // Mark before the package-installer hand-off so a later
                // reopen can resume the install.
                markPendingInstall(target, build)
                // The flag is cleared before the activity check, so a finished activity still
                // frees the next download; the marker lets resumePendingInstall finish the job.
                mainHandler.post {
                    downloading.set(false)
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        startInstall(activity, target)
                    }
                }
            } else {
                // Never leave a partial APK behind.
                runCatching { target.delete() }
                // The failure toast is posted even if the activity has finished.
                mainHandler.post {
                    downloading.set(false)
                    toast(activity, R.string.update_download_failed)
                }
            }
        }, "ptt-apk-dl").start()
    }

    fun startInstall(activity: AppCompatActivity, file: File) {
        if (!file.exists()) {
            toast(activity, R.string.update_download_failed)
            return
        }
        // From API 26 the app needs the per-app unknown-sources grant. Here the user is sent to
        // settings, and the pending marker written by downloadAndInstall remains for
        // resumePendingInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            toast(activity, R.string.update_install_permission)
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")),
                )
            }.onFailure { toast(activity, R.string.update_download_failed) }
            return
        }
        // The authority is the package name plus ".fileprovider"; the content URI lets the
        // installer read a file in app storage.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the receiving installer read access to the content URI; without it the
            // installer cannot open the APK.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { activity.startActivity(intent) }.onFailure {
            toast(activity, R.string.update_download_failed)
        }
    }

    // --- pending-install resume (survives leaving to grant the permission) ---

    fun hasPendingInstall(): Boolean =
        prefs.getString(KEY_PENDING_APK, "").orEmpty().isNotEmpty()

    private fun markPendingInstall(file: File, build: Int) {
        prefs.edit()
            .putString(KEY_PENDING_APK, file.absolutePath)
            .putInt(KEY_PENDING_BUILD, build)
            .apply()
    }

    private fun clearPendingInstall() {
        prefs.edit()
            .remove(KEY_PENDING_APK)
            .remove(KEY_PENDING_BUILD)
            .apply()
    }

    /**
     * Re-launch the installer for a previously downloaded APK once the
     * "install unknown apps" permission is granted. A marker for a build
     * that is not newer than the installed one is cleared. Returns true when
     * a pending marker was consumed.
     */
    fun resumePendingInstall(activity: AppCompatActivity): Boolean {
        val path = prefs.getString(KEY_PENDING_APK, "").orEmpty()
        if (path.isEmpty()) return false
        // A missing build key reads 0 and is treated as already installed, so the marker is
        // dropped.
        if (prefs.getInt(KEY_PENDING_BUILD, 0) <= BuildConfig.VERSION_CODE) {
            clearPendingInstall() // already on that build
            return false
        }
        val file = File(path)
        if (!file.exists()) {
            clearPendingInstall()
            return false
        }
        // Returning false without clearing lets the caller try again after the user comes back
        // from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return false // still not granted; keep the marker and check again later
        }
        clearPendingInstall() // consume before the hand-off -> one attempt per job
        startInstall(activity, file)
        return true
    }

    // --- persistence ---

    private fun save(info: Info) {
        // Replaces every cached field at once, so cachedUpdate never mixes fields from two
        // releases.
        prefs.edit()
            .putString(KEY_LATEST_VERSION, info.version)
            .putInt(KEY_LATEST_BUILD, info.build)
            .putString(KEY_APK_URL, info.apkUrl)
            .putString(KEY_NOTES, info.notes)
            .putBoolean(KEY_FORCE, info.force)
            .apply()
    }

    /**
     * Leaves the ignored build and pending-install keys alone; only the cached release is dropped.
     */
    private fun clear() {
        prefs.edit()
            .remove(KEY_LATEST_VERSION)
            .remove(KEY_LATEST_BUILD)
            .remove(KEY_APK_URL)
            .remove(KEY_NOTES)
            .remove(KEY_FORCE)
            .apply()
    }

    /**
     * Resolves the string through the activity before showing a short toast.
     */
    private fun toast(activity: AppCompatActivity, resId: Int) {
        Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show()
    }
}
