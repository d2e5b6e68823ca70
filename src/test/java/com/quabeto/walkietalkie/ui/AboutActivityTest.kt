/*
 * Robolectric tests for the about screen and the update prompt, run against the local test server.
 * The tests write files into its data directory to publish an update, and read that directory to
 * check stored feedback. Native graphics mode makes Bitmap.compress write real PNG bytes for the
 * attachments. Steps that wait on the server poll with waitUntil until the screen reacts.
 */
package com.quabeto.walkietalkie.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.settle
import com.quabeto.walkietalkie.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AboutActivityTest : ServerTest() {

    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog, so a wrong dialog
     * fails the test at once.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A newer build on the server: version.json plus the APK it names. */
    private fun publishUpdate(build: Int) {
        // The APK holds 2048 bytes counting 0 to 255 and repeating, since toByte wraps. The
        // manifest names it and sets latest_version to 0.14.<build>, so build 46 gives 0.14.46,
        // newer than the build 45 the about page shows.
        File(server.dataDir, "apk").mkdirs()
        File(server.dataDir, "apk/new.apk").writeBytes(ByteArray(2048) { it.toByte() })
        File(server.dataDir, "version.json").writeText(
            """{"latest_version":"0.14.$build","latest_build":$build,"apk_file":"new.apk","release_notes":"fixes"}""")
    }

    @Test fun aboutPageShowsVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The expected version and build of the build under test. The update row's subtitle
        // repeats them through a format string.
        assertEquals("v0.13.7 · build 45", about.findViewById<TextView>(R.id.aboutVersion).text.toString())
        assertEquals(about.getString(R.string.about_update_sub, "0.13.7", 45),
            about.findViewById<TextView>(R.id.aboutUpdateSub).text.toString())
    }

    @Test fun feedbackWithImageIsStoredByServer() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val img = File(about.cacheDir, "shot.png")
        // A 40 by 30 PNG written to the cache dir so the picker result can point at it with a file
        // URI.
        img.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        about.findViewById<android.view.View>(R.id.rowFeedback).performClick()
        val dlg = latestAlert()
        dlg.findViewById<EditText>(R.id.feedbackText)!!.setText("Great app, очень")
        dlg.findViewById<TextView>(R.id.feedbackAttachLabel)!!.performClick()
        val pick = shadowOf(about).nextStartedActivityForResult
        // The attach label started an activity for result. The test answers that request with
        // RESULT_OK and the image URI, as a picker would.
        shadowOf(about).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("feedback sent") { ShadowToast.getTextOfLatestToast() == about.getString(R.string.feedback_ok) }
        // single() fails unless the server stored exactly one feedback entry. The text must keep
        // its non-ASCII part intact.
        val dir = File(server.dataDir, "feedback").listFiles()!!.single()
        assertTrue(File(dir, "feedback.json").readText().contains("Great app, очень"))
        assertTrue(File(dir, "image.jpg").length() > 0)
    }

    @Test fun updateCheckDownloadsNewerBuildAndHandsItToInstaller() {
        publishUpdate(46)
        // Install requests are allowed on the package manager shadow, so the flow goes on to start
        // the installer.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<android.view.View>(R.id.rowUpdate).performClick()
        waitUntil("update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        waitUntil("installer started") {
            // Each poll drains one started activity and keeps the first ACTION_VIEW intent. Any
            // other started activity is consumed and ignored.
            shadowOf(about).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.let { install = it }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK reaches the installer through the app's FileProvider content URI and the
        // package-archive MIME type.
        assertEquals("com.quabeto.walkietalkie.fileprovider", install!!.data!!.authority)
        val apk = File(about.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "new.apk")
        // The downloaded file must match the 2048 bytes that publishUpdate wrote.
        assertEquals(2048L, apk.length())
    }

    @Test fun joinScreenPromptsForUpdateUntilIgnored() {
        publishUpdate(47)
        Robolectric.buildActivity(JoinActivity::class.java).setup()
        waitUntil("update prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val prompt = latestAlert()
        // The negative button ignores build 47. A second join screen then shows no prompt, because
        // the latest dialog is still this same object.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()   // ignore this build
        settle()
        Robolectric.buildActivity(JoinActivity::class.java).setup()
        settle(500)
        assertTrue("no second prompt", ShadowDialog.getLatestDialog() === prompt)
    }
}
