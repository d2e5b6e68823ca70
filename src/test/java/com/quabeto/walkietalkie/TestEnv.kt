package com.quabeto.walkietalkie

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quabeto.walkietalkie.chat.toneFrames
import com.quabeto.walkietalkie.net.PttSession
import com.quabeto.walkietalkie.ui.JoinActivity
import com.quabeto.walkietalkie.ui.TalkActivity
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import pttserver.PttServer

/** Runs the main looper until [cond] holds, failing after [timeoutMs]. */
fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Lets posted work run for [ms] without waiting on anything in particular. */
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

private val channelSeq = AtomicInteger((System.nanoTime() % 400_000).toInt())

/** A channel id no earlier test used (ChatStore and the server outlive one test). */
fun newChannel(): String = (60_000_000 + channelSeq.incrementAndGet()).toString()

/**
 * Base of the tests that talk to the stub server: starts it in-process on a free port, points
 * ServerConfig at it, and ends any session a test leaves behind.
 */
abstract class ServerTest {
    lateinit var server: PttServer
    private val peers = ArrayList<Peer>()

    @Before fun startServer() {
        server = PttServer(Files.createTempDirectory("ptt-server").toFile()).start()
        PttApp.prefs.edit().putString("server_url", server.wsUrl()).putBoolean("keep_alive_guide_v2_asked", true).commit()
    }

    @After fun stopServer() {
        if (PttSession.connState != PttSession.ConnState.IDLE && PttSession.connState != PttSession.ConnState.ENDED) {
            PttSession.leave()
            waitUntil("session end") { PttSession.connState == PttSession.ConnState.ENDED }
        }
        PttSession.setListener(null)
        peers.forEach { it.close() }
        server.shutdown()
    }

    /** A second client on the same server, speaking the protocol directly. */
    fun peer(): Peer = Peer(server.wsUrl()).also { peers += it }

    /** Fills in the join screen and taps join, as a user does. */
    fun joinFromScreen(channel: String, nick: String, password: String = ""): ActivityController<JoinActivity> {
        val join = Robolectric.buildActivity(JoinActivity::class.java).setup()
        join.get().findViewById<TextView>(R.id.channelInput).text = channel
        join.get().findViewById<TextView>(R.id.nicknameInput).text = nick
        join.get().findViewById<TextView>(R.id.passwordInput).text = password
        join.get().findViewById<TextView>(R.id.joinBtn).performClick()
        return join
    }

    /** Joins from the join screen and opens the talk screen it starts. */
    fun joinToTalk(channel: String, nick: String, password: String = ""): ActivityController<TalkActivity> {
        val join = joinFromScreen(channel, nick, password).get()
        val started = waitForStart(join, TalkActivity::class.java.name)
        // On a device the join callback runs before the new screen exists; let it finish first.
        waitUntil("join callback") { join.findViewById<TextView>(R.id.joinBtn).isEnabled }
        val talk = Robolectric.buildActivity(TalkActivity::class.java, started).setup()
        waitUntil("talk screen ready") { PttSession.connState == PttSession.ConnState.READY }
        return talk
    }
}

/** Waits until [from] starts an activity of class [cls] and returns its intent. */
fun waitForStart(from: AppCompatActivity, cls: String): android.content.Intent {
    var intent: android.content.Intent? = null
    waitUntil("start of $cls") {
        val next = shadowOf(from).nextStartedActivity
        if (next?.component?.className == cls) intent = next
        intent != null
    }
    return intent!!
}

/** Grants the microphone and feeds it a 440 Hz tone at about real-time pace. */
fun micTone() {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var t = 0L
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            for (i in 0 until n) a[off + i] = (8000 * sin(2 * PI * 440 * t++ / 48000)).toInt().toShort()
            Thread.sleep(n / 48L)
            return n
        }
    })
}

/** A raw protocol client standing in for another member's phone. */
class Peer(url: String) : WebSocketListener() {
    val texts = LinkedBlockingQueue<JSONObject>()
    val frames = LinkedBlockingQueue<ByteArray>()
    @Volatile var closeCode = 0
    var sessionId = 0L
    private var seq = 0
    private val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)

    override fun onMessage(webSocket: WebSocket, text: String) { texts.add(JSONObject(text)) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeCode = code; webSocket.close(1000, null) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (closeCode == 0) closeCode = -1 }

    fun send(type: String, vararg fields: Pair<String, Any>) {
        val o = JSONObject().put("type", type).put("msg_id", "peer${seq++}").put("ts", System.currentTimeMillis())
        fields.forEach { o.put(it.first, it.second) }
        ws.send(o.toString())
    }

    fun sendFrame(frameSeq: Int, opus: ByteArray) {
        val b = ByteArray(6 + opus.size)
        for (i in 0..3) b[i] = (sessionId shr (24 - 8 * i)).toByte()
        b[4] = (frameSeq shr 8).toByte(); b[5] = frameSeq.toByte()
        opus.copyInto(b, 6)
        ws.send(b.toByteString())
    }

    /** Holds the floor for [frames] real 20 ms Opus frames of a tone, then releases it. */
    fun talk(frames: Int) {
        send("start_talk"); await("talk_granted")
        toneFrames(frames).forEachIndexed { i, f -> sendFrame(i, f) }
        send("stop_talk"); await("talk_end")
    }

    /** Joins and returns the successful join_result. */
    fun join(channel: String, nick: String, password: String = "", clientId: String = "peer-$nick"): JSONObject {
        send("join_channel", "proto_ver" to 1, "channel_id" to channel, "nickname" to nick, "client_id" to clientId, "password" to password)
        val r = await("join_result")
        sessionId = r.optLong("session_id")
        return r
    }

    /** The next text message of [type] matching [pred]; earlier other messages are dropped. */
    fun await(type: String, timeoutMs: Long = 10_000, pred: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitUntil("peer message $type", timeoutMs) {
            while (found == null) {
                val m = texts.poll() ?: break
                if (m.optString("type") == type && pred(m)) found = m
            }
            found != null
        }
        return found!!
    }

    fun close() = ws.cancel()
}
