/*
 * Robolectric tests for member management on the talk screen, with the app as one member and
 * server peers as the others. Small helpers open the members dialog, find a row by nickname, read
 * a tag only while it is visible, and pick an item from the newest list dialog by its label.
 * Actions run through the same path a user takes: members dialog, then a member's detail, then
 * Manage, then an action, with peers awaiting the matching server message. The tests cover
 * presence tags, owner and admin rights, announcements, password change, dissolving the channel,
 * and uploading and showing avatars.
 */
package com.quabeto.walkietalkie.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quabeto.walkietalkie.PttApp
import com.quabeto.walkietalkie.R
import com.quabeto.walkietalkie.ServerTest
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.newChannel
import com.quabeto.walkietalkie.settle
import com.quabeto.walkietalkie.waitForStart
import com.quabeto.walkietalkie.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembersTest : ServerTest() {

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun str(id: Int) = PttApp.appContext.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * first throws NoSuchElementException if no member has that nickname, so a missing member
     * fails the test at that point.
     */
    private fun member(nick: String) = PttSession.membersSnapshot().first { it.nickname == nick }

    /**
     * Takes the last shown dialog that holds a members list. last throws if no members dialog has
     * been shown.
     */
    private fun list() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<RecyclerView>(R.id.membersList) }.last()

    /** The row of [nick] in the last members dialog. */
    private fun row(nick: String): View = list().let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        .first { it.findViewById<TextView>(R.id.memberName).text == nick }

    /** Text of a row's view when it is shown, else null. */
    private fun shown(v: View, id: Int) = v.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun openMembers(a: TalkActivity) {
        a.onMenuItem(R.id.menu_view_members)
        // The wait ends once the number of laid-out rows equals the session's member count.
        // Otherwise row could miss a member that is not on screen yet.
        waitUntil("member rows") { list().childCount == PttSession.membersSnapshot().size }
    }

    private fun pick(label: Int) {
        val lv = latest().listView
        // The item is matched by its label string, not a fixed index, so the order of the menu may
        // change without breaking callers. The child at that index must already exist for the
        // click.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == str(label) }
        lv.performItemClick(lv.getChildAt(i), i, i.toLong())
        settle(50)
    }

    private fun confirm() { latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(50) }

    /**
     * A depth-first search through the dialog's views. It returns the first EditText found, or
     * null when there is none.
     */
    private fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /** Members dialog -> row of [nick] -> member detail -> Manage -> [action]. */
    private fun manage(a: TalkActivity, nick: String, action: Int) {
        openMembers(a)
        row(nick).performClick()
        latest().findViewById<View>(R.id.mdManageBtn)!!.performClick()
        pick(action)
    }

    /**
     * A solid red PNG, 30 pixels high and width pixels wide. Width 20 lets the second avatar
     * change be told apart from the default 40.
     */
    private fun image(width: Int = 40): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun membersDialogShowsRolesAndFollowsPresence() {
        val ch = newChannel()
        val a = joinToTalk(ch, "Alice").get()
        val bob = peer().apply { join(ch, "Bob") }
        waitUntil("two members") { PttSession.membersSnapshot().size == 2 }
        openMembers(a)
        val header = latest().findViewById<TextView>(R.id.membersHeader)!!
        // Both format arguments start at 2. After Bob closes, only the first drops to 1, since his
        // row is kept while he is reconnecting.
        assertEquals(a.getString(R.string.members_presence_fmt, 2, 2), header.text.toString())
        assertEquals(str(R.string.role_owner), shown(row("Alice"), R.id.memberOwnerTag))
        assertEquals(str(R.string.me_suffix), shown(row("Alice"), R.id.memberSelfTag))
        assertEquals(str(R.string.role_member), shown(row("Bob"), R.id.memberMemberTag))
        assertNull(shown(row("Bob"), R.id.memberSelfTag))
        assertEquals(str(R.string.presence_online), shown(row("Bob"), R.id.memberStatus))
        // The open list follows the server: in the background Bob still counts as present.
        bob.send("set_foreground", "foreground" to false)
        waitUntil("listening") { shown(row("Bob"), R.id.memberStatus) == str(R.string.presence_listening) }
        bob.close()
        waitUntil("reconnecting") { header.text.toString() == a.getString(R.string.members_presence_fmt, 1, 2) }
        assertEquals(str(R.string.tag_reconnecting), shown(row("Bob"), R.id.memberStatus))
    }

    @Test fun ownerPromotesMutesKicksAndTransfersFromMemberDetail() {
        val ch = newChannel()
        val a = joinToTalk(ch, "Alice").get()
        val bob = peer().apply { join(ch, "Bob") }
        val carol = peer().apply { join(ch, "Carol") }
        waitUntil("three members") { PttSession.membersSnapshot().size == 3 }
        manage(a, "Bob", R.string.menu_promote)
        // The peer helper's client id for a peer named Bob is expected to be peer-Bob.
        bob.await("role_sync") { it.optString("target_client_id") == "peer-Bob" && it.optString("role") == "admin" }
        manage(a, "Bob", R.string.menu_mute)
        bob.await("mute_state_sync") { it.optBoolean("muted") }
        bob.send("start_talk")
        // The server refuses a muted member's talk request with the reason muted.
        assertEquals("muted", bob.await("talk_rejected").optString("reason"))
        openMembers(a)
        waitUntil("muted tag") { shown(row("Bob"), R.id.memberStatus) == str(R.string.tag_muted) }
        manage(a, "Carol", R.string.menu_kick)
        carol.await("kicked_notify")
        // Kicking makes the server close Carol's socket with code 4001.
        waitUntil("kick close") { carol.closeCode == 4001 }
        manage(a, "Bob", R.string.menu_transfer_owner)
        confirm()
        waitUntil("transfer done") { toast() == str(R.string.transfer_owner_done) }
        bob.await("role_sync") { it.optString("target_client_id") == "peer-Bob" && it.optString("role") == "owner" }
        // After the transfer, Bob is owner and the former owner is left as admin.
        waitUntil("own role admin") { PttSession.myRole == "admin" }
    }

    @Test fun actionsFollowRolesAndRefusedCommandShowsFailure() {
        val ch = newChannel()
        val bob = peer().apply { join(ch, "Bob") }   // Bob creates the channel and owns it
        val a = joinToTalk(ch, "Alice").get()
        peer().join(ch, "Dan")
        waitUntil("three members") { PttSession.membersSnapshot().size == 3 }
        bob.send("promote_admin", "target_client_id" to PttApp.clientId())
        waitUntil("admin") { PttSession.myRole == "admin" }
        // An admin can mute and kick a plain member, in that order. The owner's row offers no
        // actions at all.
        val asAdmin = a.mgmtActions(member("Dan"))
        assertEquals(listOf(R.string.menu_mute, R.string.menu_kick), asAdmin.map { it.first })
        assertTrue(a.mgmtActions(member("Bob")).isEmpty())
        bob.send("demote_admin", "target_client_id" to PttApp.clientId())
        waitUntil("member") { PttSession.myRole == "member" }
        assertTrue(a.mgmtActions(member("Dan")).isEmpty())
        // A mute sent on the rights it had before the demotion is refused by the server.
        asAdmin[0].second()
        waitUntil("failure toast") { toast() == str(R.string.mgmt_failed) }
    }

    @Test fun ownerPostsAnnouncementChangesPasswordAndDissolves() {
        val ch = newChannel()
        val a = joinToTalk(ch, "Alice", "old").get()
        val bob = peer().apply { join(ch, "Bob", "old") }
        a.findViewById<View>(R.id.announcementBox).performClick()
        // The announcement dialog's text field is found by searching its whole view tree.
        edit(latest().window!!.decorView)!!.setText("Meet at nine")
        confirm()
        assertEquals("Meet at nine", bob.await("announcement").optString("announcement"))
        waitUntil("announcement shown") { a.findViewById<TextView>(R.id.announcementText).text.toString() == "Meet at nine" }

        a.onMenuItem(R.id.menu_channel_mgmt)
        pick(R.string.manage_change_pw)
        edit(latest().window!!.decorView)!!.setText("new")
        confirm()
        waitUntil("password saved") { PttApp.prefs.getString("password", "") == "new" }
        val late = peer()
        // After the change the old password draws code 1003 and the new one joins with code 0.
        assertEquals(1003, late.join(ch, "Carol", "old").optInt("code"))
        assertEquals(0, late.join(ch, "Carol", "new").optInt("code"))

        a.onMenuItem(R.id.menu_channel_mgmt)
        pick(R.string.manage_dissolve)
        confirm()
        bob.await("channel_dissolved")
        waitForStart(a, JoinActivity::class.java.name)
        // Dissolving ends the session with reason DISSOLVED and returns the owner to the join
        // screen with a toast.
        assertEquals(str(R.string.event_dissolved), toast())
        assertEquals(PttSession.EndReason.DISSOLVED, PttSession.endReason)
    }

    @Test fun ownAvatarIsUploadedAndMembersAvatarsAreShown() {
        val ch = newChannel()
        val a = joinToTalk(ch, "Alice").get()
        // The channel code is part of Bob's client id, so his avatar path is unique to this run.
        val bobId = "peer-av$ch"
        peer().join(ch, "Bob", clientId = bobId)
        // Bob's phone posts its avatar; the members list fetches and shows it.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "a.jpg", image().toRequestBody("image/jpeg".toMediaType())).build()
        val url = "${server.httpBase()}/api/v1/avatar?channel_code=$ch&client_id=$bobId"
        // The avatar is posted straight to the server's HTTP API, as Bob's own phone would. The
        // server must answer 200.
        OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { assertEquals(200, it.code) }
        waitUntil("two members") { PttSession.membersSnapshot().size == 2 }
        openMembers(a)
        waitUntil("Bob's avatar") { row("Bob").findViewById<View>(R.id.memberAvatarImg).visibility == View.VISIBLE }

        // Own avatar: member detail -> change avatar -> picked image -> compressed and uploaded.
        row("Alice").performClick()
        latest().findViewById<View>(R.id.mdAvatarBtn)!!.performClick()
        val picked = File(a.cacheDir, "picked.png").apply { writeBytes(image()) }
        // The avatar button started an activity for result. It must be a content picker, answered
        // here with the picked PNG.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil("avatar saved") { toast() == str(R.string.avatar_saved) }
        // The server stores the uploaded avatar under the channel and the client id.
        val stored = File(server.dataDir, "avatar/$ch/${PttApp.clientId()}.jpg").readBytes()
        assertEquals(0xFF.toByte() to 0xD8.toByte(), stored[0] to stored[1])   // re-encoded as JPEG
        waitUntil("own avatar in list") { row("Alice").findViewById<View>(R.id.memberAvatarImg).visibility == View.VISIBLE }

        // A second change replaces the avatar shown in the open detail.
        val shownImg = latest().findViewById<ImageView>(R.id.mdAvatarImg)!!
        latest().findViewById<View>(R.id.mdAvatarBtn)!!.performClick()
        picked.writeBytes(image(width = 20))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil("new avatar shown") { (shownImg.drawable as? BitmapDrawable)?.bitmap?.width == 20 }
    }
}
