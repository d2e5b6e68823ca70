package com.quabeto.walkietalkie.data

import com.quabeto.walkietalkie.PttApp

/**
 * Where the PTT server lives. The pref "server_url" overrides the built-in default.
 */
object ServerConfig {

    private const val KEY_SERVER_URL = "server_url"
    private const val DEFAULT_WS_URL = "ws://127.0.0.1:8765/ws"

    /** The server's WebSocket URL; the HTTP base is derived from it (AboutActivity.httpBase). */
    fun wsUrl(): String = PttApp.prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_WS_URL
}
