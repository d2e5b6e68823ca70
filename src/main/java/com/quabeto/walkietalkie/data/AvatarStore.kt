/*
 * Keeps per-client avatar bitmaps in three tiers: a JPEG file per client under the directory set
 * by init, an access-ordered in-memory map capped at 60 entries, and an HTTP endpoint keyed by
 * channel and client id. Synchronous lookups check memory first, then disk, decoding a downsampled
 * copy. asyncLoad and upload share one background thread, so they run one at a time in the order
 * submitted, and they post their results to the main thread. init must run before fileOf is
 * reached, since fileOf dereferences the root directory unconditionally.
 */
package com.quabeto.walkietalkie.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.quabeto.walkietalkie.ui.AboutActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * 用户头像存储：本地磁盘缓存 + 内存 LRU + 服务端异步拉取。
 *
 * 错误处理：网络失败/空响应不抛，主线回调为 null（调用方负责 fallback）。
 */
object AvatarStore {

    /** 内存 LRU 上限（条数）。 */
    private const val MEM_CACHE_MAX = 60

    /** 本地解码像素上限。 */
    private const val PIXEL_MAX = 256

    /** 落盘根目录 = filesDir/avatar/；调用方需在使用前 init(context) 一次。 */
    @Volatile private var root: File? = null

    /**
     * Passing true orders entries by access, so a get moves the entry to the end, and adding a
     * 61st entry evicts the least recently used one. Because a get changes that order, every
     * access is wrapped in synchronized(memCache).
     */
    private val memCache = object : LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Bitmap>?): Boolean = size > MEM_CACHE_MAX
    }

    private val ex: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "ptt-avatar") }
    private val main = Handler(Looper.getMainLooper())

    /** 使用前调用一次；幂等。 */
    fun init(context: Context) {
        // In this double-checked setup, the unlocked read of the volatile root skips the lock once
        // it is set. The second check inside the lock stops two racing callers from both assigning
        // it.
        if (root != null) return
        synchronized(this) {
            if (root != null) return
            val dir = File(context.applicationContext.filesDir, "avatar").apply { mkdirs() }
            root = dir
        }
    }

    /** 取对应客户端的头像 URL（仅给出 URL，不触发网络）。 */
    fun url(channel: String, clientId: String): String =
        "${AboutActivity.httpBase()}/api/v1/avatar/$channel/$clientId"

    private fun fileOf(clientId: String): File = File(root!!, "$clientId.jpg")

    /** 检查是否已本地缓存（无网络）。 */
    fun hasLocal(clientId: String): Boolean = root != null && fileOf(clientId).exists()

    /**
     * 同步取本地头像（含内存缓存）。返回 null 表示无本地缓存，调用方应触发 [asyncLoad] 拉取。
     * 解码采样到 [PIXEL_MAX]，避免大图常驻内存。
     */
    fun loadLocal(clientId: String): Bitmap? {
        synchronized(memCache) { memCache[clientId] }?.let { return it }
        // Returning null while root is unset keeps fileOf's root!! from being reached before init.
        if (root == null || !hasLocal(clientId)) return null
        val bmp = runCatching { decodeBounded(fileOf(clientId).absolutePath, PIXEL_MAX) }.getOrNull()
        if (bmp != null) synchronized(memCache) { memCache[clientId] = bmp }
        return bmp
    }

    private fun decodeBounded(path: String, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val w = bounds.outWidth; val h = bounds.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // sample doubles while the long edge divided by twice the current sample is still at least
        // maxPx, so the decoded long edge stays at or above maxPx. For example, 1000x800 with
        // maxPx 256: 1000/2=500 gives sample 2, then 1000/4=250 stops, decoding about 500x400.
        while (max(w, h) / (sample * 2) >= maxPx) sample *= 2
        val opt = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 }
        return BitmapFactory.decodeFile(path, opt)
    }

    /**
     * 异步加载：非强制刷新时先试本地（主线回调），未命中则拉远程并落盘 + 主线回调。
     * 回调在主线程上执行；空返回 null。
     */
    fun asyncLoad(clientId: String, channel: String, forceRefresh: Boolean = false, cb: (Bitmap?) -> Unit) {
        ex.execute {
            // 先试本地
            if (!forceRefresh) {
                // return@execute ends only this task, so a memory or disk hit skips the network
                // entirely.
                loadLocal(clientId)?.let { main.post { cb(it) }; return@execute }
            }
            // 远程拉一次
            val bmp = runCatching {
                val url = URL(url(channel, clientId))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                }
                try {
                    if (conn.responseCode != 200) return@runCatching null
                    val bytes = conn.inputStream.use { it.readBytes() }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { decoded ->
                        runCatching {
                            root!!.apply { mkdirs() }
                            fileOf(clientId).outputStream().use { it.write(bytes) }
                            synchronized(memCache) { memCache[clientId] = decoded }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            main.post { cb(bmp) }
        }
    }

    /**
     * 上传压缩后的头像（JPG）。成功后写本地缓存。
     * 主线回调 true/false；本地缓存写入失败也视为失败。
     */
    fun upload(clientId: String, channel: String, bytes: ByteArray, onResult: (Boolean) -> Unit) {
        ex.execute {
            var ok = runCatching {
                val urlStr = "${AboutActivity.httpBase()}/api/v1/avatar?channel_code=$channel&client_id=$clientId"
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 10000; readTimeout = 15000; doOutput = true
                }
                try {
                    // The boundary is a fixed prefix plus the current time in hex. The body below
                    // holds a single form part named image and ends with the boundary followed by
                    // two dashes.
                    val boundary = "----PTTav" + System.currentTimeMillis().toString(16)
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    DataOutputStream(conn.outputStream).use { out ->
                        val crlf = "\r\n"
                        out.writeBytes("--$boundary$crlf")
                        out.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"$crlf")
                        out.writeBytes("Content-Type: image/jpeg$crlf")
                        out.writeBytes(crlf)
                        out.write(bytes)
                        out.writeBytes(crlf)
                        out.writeBytes("--$boundary--$crlf")
                        out.flush()
                    }
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            }.getOrDefault(false)
            if (ok) {
                ok = runCatching {
                    root!!.apply { mkdirs() }
                    fileOf(clientId).outputStream().use { it.write(bytes) }
                    // Removing the old entry first makes loadLocal decode the file just written
                    // and cache that bitmap. A null decode still counts as success, because only
                    // an exception makes isSuccess false.
                    synchronized(memCache) { memCache.remove(clientId) }
                    loadLocal(clientId)
                }.isSuccess
            }
            main.post { onResult(ok) }
        }
    }

    /**
     * 压缩：长边超 [maxPixel] 则等比缩放，输出 JPEG 85。
     * 解码失败或尺寸非法返回 null。
     */
    fun compress(bytes: ByteArray, maxPixel: Int): ByteArray? {
        val src = runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull() ?: return null
        val w = src.width; val h = src.height
        if (w <= 0 || h <= 0) return null
        // scale is never below 1, so images already within maxPixel keep their size but are still
        // re-encoded as JPEG. For example, 2000x1000 with maxPixel 512 gives scale 3.90625 and a
        // 512x256 output.
        val scale = max(1f, max(w, h).toFloat() / maxPixel)
        val out = if (scale > 1f) {
            val nw = (w / scale).toInt().coerceAtLeast(1)
            val nh = (h / scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, nw, nh, true)
        } else src
        val baos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        // out is recycled separately only when it is a different object from src, so the same
        // bitmap is not recycled twice.
        if (out !== src) out.recycle()
        src.recycle()
        return baos.toByteArray()
    }
}
