/*
 * Keeps recorded voice bursts as opus files under an external-storage opus directory, with one
 * SQLite metadata row per burst, grouped by channel code and life. init must run first, because it
 * sets helper and opusRoot, which every other member depends on. A caller gets a fresh file from
 * beginBurst, writes audio into it, then passes it to finishBurst, which checks the file, inserts
 * the row and trims that channel back to KEEP_PER_CHANNEL. Reads come from messages, groups and
 * hasAny. Only recv_state updates go through the single-thread executor; all other calls run on
 * the caller's thread, and most of them swallow errors and return null, empty or false.
 */
package com.quabeto.walkietalkie.chat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * SQLite 持久化 —— 按频道分组隔离,每频道上限 500 条,自动 GC。
 *
 * 存储布局:
 *  - opus 文件 → context.getExternalFilesDir(null)/opus/{channelCode}/{messageId}.ptta
 *  - 元数据 → databases/ptt_chat.db (private)
 *
 * 读取:messages(channelCode, life) 按 ts_create 升序加载。
 * 频道列表:groups() 列所有频道(channelCode + life + count + lastTs)。
 *
 * KEEP_PER_CHANNEL = 500:每次 finish 后若该频道超 500 条,按 ts 升序删最老至 500。
 */
object ChatStore {

    /**
     * Raising this needs a matching oldVersion step in Helper.onUpgrade, or upgraded databases
     * will lack the new columns that onCreate adds.
     */
    private const val DB_VERSION = 4
    private const val DB_NAME = "ptt_chat.db"
    private const val TABLE = "chat_message"
    const val KEEP_PER_CHANNEL = 500

    /**
     * Volatile so that the unlocked check in init and the reads in db() see a Helper that was
     * fully built under the lock.
     */
    @Volatile private var helper: Helper? = null

    /**
     * 单线程后台 executor,recv_state 的 UPDATE 走它,不阻塞调用方。
     *
     * 单线程保证 UPDATE 顺序不被打乱。
     */
    private val dbWrite: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ptt-chat-db-write")
    }

    private var opusRoot: File? = null

    /**
     * Double-checked locking: repeat calls return at once, and only the first caller inside the
     * lock builds the Helper.
     */
    fun init(context: Context) {
        if (helper != null) return
        synchronized(this) {
            if (helper != null) return
            val ctx = context.applicationContext
            // opusRoot is set first: the volatile write of helper then publishes it to callers
            // that pass the unlocked check.
            opusRoot = File(ctx.getExternalFilesDir(null), "opus").apply { mkdirs() }
            helper = Helper(ctx)
        }
    }

    /**
     * Throws before init, since helper is still null; most callers catch this inside their try
     * blocks.
     */
    private fun db(): SQLiteDatabase = helper!!.writableDatabase

    /**
     * Only builds the path channelCode/messageId.EXT under opusRoot and creates no directories;
     * beginBurst creates the parent.
     */
    private fun opusFile(channelCode: String, messageId: String): File {
        val dir = File(opusRoot!!, channelCode)
        return File(dir, "$messageId.${OpusFile.EXT}")
    }

    /**
     * 生成新 messageId,返回对应的 opus 文件(父目录已创建)。
     * 返回 File 由 finishBurst 用。
     */
    fun beginBurst(channelCode: String): File {
        // The random UUID becomes the row's primary key later, because finishBurst reads it back
        // through file.nameWithoutExtension.
        val id = UUID.randomUUID().toString()
        val f = opusFile(channelCode, id)
        f.parentFile?.mkdirs()
        return f
    }

    /**
     * finishBurst: 把 opus 文件 + 时长 + wave + 频道信息写入 DB。
     * [ok] 为 false 或文件为空时删掉文件并返回 null。
     * [recvState] 本机发的消息通常为空字符串。
     * 返回 ChatMsg 给上层 append(立即可见)。
     *
     * 注意: OpusFile.frameCount 同步解析 opus 文件,应在后台线程调用。
     */
    fun finishBurst(
        file: File,
        channelCode: String,
        life: Int,
        clientId: String,
        nickname: String,
        isOwner: Boolean,
        isSelf: Boolean,
        wave: FloatArray,
        ok: Boolean,
        recvState: String = "",
        tsCreate: Long = System.currentTimeMillis(),
        serverTs: Long = 0L,
    ): ChatMsg? {
        // A failed or empty recording leaves neither a row nor a file behind.
        if (!ok || !file.exists() || file.length() == 0L) {
            try { file.delete() } catch (_: Throwable) {}
            return null
        }
        // 时长 = 帧数 × 20 ms
        val frames = OpusFile.frameCount(file)
        // A file that exists but parses to zero frames is dropped the same way as an empty one.
        if (frames <= 0) {
            try { file.delete() } catch (_: Throwable) {}
            return null
        }
        // Duration uses integer division, so with 20 ms frames, 149 frames give 2980 ms, which is
        // stored as 2 seconds.
        val msg = ChatMsg(
            messageId       = file.nameWithoutExtension,
            channelCode     = channelCode,
            life            = life,
            clientId        = clientId,
            nickname        = nickname,
            isOwner         = isOwner,
            isSelf          = isSelf,
            audioDurationSec= (frames * OpusFile.FRAME_MS) / 1000,
            audioLocalPath  = file.absolutePath,
            wave            = wave,
            tsCreate        = tsCreate,
            recvState       = recvState,
            serverTs        = serverTs,
            audioFileExists = true,
        )
        // Cleanup runs after the insert, so the new row counts toward the cap. Any exception
        // returns null and deletes the audio file, which no row would list.
        return try {
            // A repeated message_id breaks the primary key, so the insert throws and the catch
            // below deletes the file.
            db().insertOrThrow(TABLE, null, toValues(msg))
            cleanupChannel(channelCode, life)
            msg
        } catch (_: Throwable) {
            try { file.delete() } catch (_: Throwable) {}
            null
        }
    }

    /**
     * 异步更新一条消息的「接收进度」(recv_state),投递到 dbWrite 后台线程执行,
     * 不阻塞调用方。
     */
    fun updateRecvState(messageId: String, state: String) {
        // Tasks run one at a time in submit order, so a later state for the same message is never
        // overwritten by an earlier one; failures are dropped without notice.
        dbWrite.execute {
            try {
                val cv = ContentValues().apply { put("recv_state", state) }
                db().update(TABLE, cv, "message_id=?", arrayOf(messageId))
            } catch (_: Throwable) {}
        }
    }

    /**
     * 更新某消息的 server_ts,只有值实际发生变化时才返回 true。
     */
    fun updateServerTs(messageId: String, serverTs: Long): Boolean {
        // An empty id or a non-positive timestamp is rejected before any database access.
        if (messageId.isEmpty() || serverTs <= 0L) return false
        return try {
            val cv = ContentValues().apply { put("server_ts", serverTs) }
            // The server_ts<>? clause skips rows that already hold the value, so the update count
            // and the result stay 0 when nothing changes.
            db().update(
                TABLE, cv, "message_id=? AND server_ts<>?",
                arrayOf(messageId, serverTs.toString()),
            ) > 0
        } catch (_: Throwable) { false }
    }

    /** 拉某频道某 life 的消息,按 ts_create 升序,最多 [limit] 条。 */
    fun messages(channelCode: String, life: Int, limit: Int = KEEP_PER_CHANNEL): List<ChatMsg> {
        // On a query error the list holds only the rows read so far, which may be none.
        val rows = mutableListOf<ChatMsg>()
        try {
            // The newest [limit] rows are taken, then put back in ascending order.
            db().query(
                TABLE, null,
                "channel_code=? AND life=?",
                arrayOf(channelCode, life.toString()),
                null, null,
                "ts_create DESC",
                limit.toString(),
            ).use { c ->
                while (c.moveToNext()) {
                    rows += fromCursor(c)
                }
            }
        } catch (_: Throwable) {}
        // asReversed gives a reversed view of rows, so the newest-first query result comes back
        // oldest-first; with 600 stored rows and limit 500, the 100 oldest are never returned.
        return rows.asReversed()
    }

    /** 频道列表,按最后一条消息时间降序。 */
    fun groups(): List<ChatGroup> {
        val out = mutableListOf<ChatGroup>()
        try {
            // Yields one row per channel_code and life pair, so one channel with two lives appears
            // twice.
            db().rawQuery(
                "SELECT channel_code, life, COUNT(*) AS cnt, MAX(ts_create) AS last_ts FROM $TABLE GROUP BY channel_code, life ORDER BY last_ts DESC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    out += ChatGroup(
                        channelCode = c.getString(0),
                        life        = c.getInt(1),
                        count       = c.getInt(2),
                        lastTs      = c.getLong(3),
                    )
                }
            }
        } catch (_: Throwable) {}
        return out
    }

    /** 任意频道是否有消息。 */
    fun hasAny(): Boolean {
        return try {
            // Counts every row in the table, whatever its channel or life.
            db().query(TABLE, arrayOf("COUNT(*)"), null, null, null, null, null).use { c ->
                if (c.moveToFirst()) c.getInt(0) > 0 else false
            }
        } catch (_: Throwable) { false }
    }

    /** 频道超 KEEP_PER_CHANNEL 条时按时间升序删最老至 KEEP_PER_CHANNEL,顺带清掉对应 opus 文件。 */
    private fun cleanupChannel(channelCode: String, life: Int) {
        try {
            val db = db()
            // Counts only the given channel_code and life pair, so other lives of the same channel
            // do not count toward the cap.
            val count = db.query(
                TABLE, arrayOf("COUNT(*)"),
                "channel_code=? AND life=?", arrayOf(channelCode, life.toString()), null, null, null,
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            if (count <= KEEP_PER_CHANNEL) return
            // For example, 503 rows give toDel = 3, so the three rows with the smallest ts_create
            // are removed.
            val toDel = count - KEEP_PER_CHANNEL
            val victims = mutableListOf<String>()
            db.query(
                TABLE, arrayOf("message_id", "audio_local_path"),
                "channel_code=? AND life=?",
                arrayOf(channelCode, life.toString()),
                null, null,
                "ts_create ASC",
                toDel.toString(),
            ).use { c ->
                while (c.moveToNext()) {
                    // Each audio file is deleted before its row; an empty path skips the file step
                    // but still queues the row.
                    val path = c.getString(1)
                    if (path.isNotEmpty()) {
                        try { File(path).delete() } catch (_: Throwable) {}
                    }
                    victims.add(c.getString(0))
                }
            }
            // Rows are deleted one by one by primary key after the cursor is closed.
            for (id in victims) {
                db.delete(TABLE, "message_id=?", arrayOf(id))
            }
        } catch (_: Throwable) {}
    }

    /**
     * 把该频道所有 life != 0 的历史消息刷到 life=0。
     */
    fun mergeChannelHistoryToEpochZero(channelCode: String) {
        // Rows merged here are not trimmed, so life 0 of a channel can hold more than
        // KEEP_PER_CHANNEL rows until the next finishBurst for that channel at life 0.
        try {
            db().execSQL(
                "UPDATE $TABLE SET life = 0 WHERE channel_code = ? AND life <> 0",
                arrayOf(channelCode),
            )
        } catch (_: Throwable) {}
    }

    /** 全清:删除所有消息和 opus 文件。 */
    fun clearAll() {
        // Rows and files are cleared in separate try blocks, so a failed row delete does not stop
        // the file wipe.
        try { db().delete(TABLE, null, null) } catch (_: Throwable) {}
        try {
            // The whole opus tree is removed, then an empty root is made again for later bursts.
            opusRoot?.takeIf { it.exists() }?.deleteRecursively()
            opusRoot?.mkdirs()
        } catch (_: Throwable) {}
    }

    // --------------------------------------------------------------------
    // 序列化
    // --------------------------------------------------------------------
    private fun toValues(m: ChatMsg): ContentValues = ContentValues().apply {
        // Booleans are stored as 1 or 0 and the wave as a packed blob; every column of the schema
        // gets a value here, so no column default applies.
        put("message_id",        m.messageId)
        put("channel_code",      m.channelCode)
        put("life",              m.life)
        put("client_id",         m.clientId)
        put("nickname",          m.nickname)
        put("is_owner",          if (m.isOwner) 1 else 0)
        put("is_self",           if (m.isSelf) 1 else 0)
        put("audio_duration",    m.audioDurationSec)
        put("audio_local_path",  m.audioLocalPath)
        put("wave_sample",       packWave(m.wave))
        put("recv_state",        m.recvState)
        put("server_ts",         m.serverTs)
        put("ts_create",         m.tsCreate)
    }

    /**
     * Columns are looked up by name, so column order in the table does not matter; flags are true
     * only when the stored value is exactly 1.
     */
    private fun fromCursor(c: Cursor): ChatMsg = ChatMsg(
        messageId       = c.getString(c.getColumnIndexOrThrow("message_id")),
        channelCode     = c.getString(c.getColumnIndexOrThrow("channel_code")),
        life            = c.getInt(c.getColumnIndexOrThrow("life")),
        clientId        = c.getString(c.getColumnIndexOrThrow("client_id")),
        nickname        = c.getString(c.getColumnIndexOrThrow("nickname")),
        isOwner         = c.getInt(c.getColumnIndexOrThrow("is_owner")) == 1,
        isSelf          = c.getInt(c.getColumnIndexOrThrow("is_self")) == 1,
        audioDurationSec= c.getInt(c.getColumnIndexOrThrow("audio_duration")),
        audioLocalPath  = c.getString(c.getColumnIndexOrThrow("audio_local_path")),
        wave            = unpackWave(c.getBlob(c.getColumnIndexOrThrow("wave_sample"))),
        tsCreate        = c.getLong(c.getColumnIndexOrThrow("ts_create")),
        recvState       = c.getString(c.getColumnIndexOrThrow("recv_state")),
        serverTs        = c.getLong(c.getColumnIndexOrThrow("server_ts")),
        audioFileExists = runCatching {
            // audioFileExists is worked out from the disk at read time rather than stored, so a
            // missing or zero-length file shows as false.
            val path = c.getString(c.getColumnIndexOrThrow("audio_local_path"))
            path != null && path.isNotEmpty() && File(path).let { it.exists() && it.length() > 0L }
        }.getOrDefault(false),
    )

    /**
     * Writes 4 big-endian bytes per float, so a 3-sample wave becomes a 12-byte blob.
     */
    fun packWave(w: FloatArray): ByteArray {
        val bb = ByteBuffer.allocate(w.size * 4).order(ByteOrder.BIG_ENDIAN)
        for (v in w) bb.putFloat(v)
        return bb.array()
    }

    /**
     * A null blob or one shorter than 4 bytes gives an empty array; a 10-byte blob gives 2 floats,
     * and the last 2 bytes are ignored.
     */
    fun unpackWave(b: ByteArray?): FloatArray {
        if (b == null || b.size < 4) return FloatArray(0)
        val n = b.size / 4
        val out = FloatArray(n)
        val bb = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN)
        for (i in 0 until n) out[i] = bb.float
        return out
    }

    // --------------------------------------------------------------------
    // SQLiteOpenHelper
    // --------------------------------------------------------------------
    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        /**
         * Fresh installs get every current column at once, so onUpgrade runs only for databases
         * created at an older version.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (" +
                    "message_id TEXT PRIMARY KEY," +
                    "channel_code TEXT NOT NULL," +
                    "life INTEGER NOT NULL DEFAULT 1," +
                    "client_id TEXT NOT NULL," +
                    "nickname TEXT NOT NULL," +
                    "is_owner INTEGER NOT NULL DEFAULT 0," +
                    "is_self INTEGER NOT NULL DEFAULT 0," +
                    "audio_duration INTEGER NOT NULL DEFAULT 0," +
                    "audio_local_path TEXT NOT NULL," +
                    "wave_sample BLOB," +
                    "recv_state TEXT NOT NULL DEFAULT ''," +
                    "server_ts INTEGER NOT NULL DEFAULT 0," +
                    "ts_create INTEGER NOT NULL" +
                    ")"
            )
            // This index matches the channel_code and life filters and the ts_create ordering used
            // by messages and cleanupChannel.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_group ON $TABLE(channel_code, life, ts_create)")
        }

        /**
         * The steps are cumulative: a version 1 database runs all three in order, and the defaults
         * fill existing rows with life 1, empty recv_state and server_ts 0.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // v1 → v2: 加 life 字段; v2 → v3: 加 recv_state 字段; v3 → v4: 加 server_ts 字段。
            if (oldVersion < 2) {
                // The version 1 table had no life column, so the index is created here as well as
                // in onCreate.
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN life INTEGER NOT NULL DEFAULT 1")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_group ON $TABLE(channel_code, life, ts_create)")
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN recv_state TEXT NOT NULL DEFAULT ''")
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN server_ts INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
