/*
 * Keeps one Socket.IO connection authenticated with the stored access token and turns incoming
 * chat, typing and notification events into calls to the callbacks given to connect. Until connect
 * succeeds, the socket field stays null and joinRoom and emitTyping send nothing. A repeated
 * connect disconnects the previous socket before building a new one, and disconnect drops it.
 */
package com.drarivik.app.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONException
import org.json.JSONObject

class SwapSocketManager(private val prefs: SwapPrefs) {
    private var socket: Socket? = null

    fun connect(
        onMessageReceived: (roomId: String, sender: String, text: String) -> Unit,
        onTypingChanged: (roomId: String, isTyping: Boolean) -> Unit,
        onNotificationReceived: (title: String, body: String, type: String) -> Unit = { _, _, _ -> }
    ) {
        // Without a token, no connection is attempted and no callbacks are registered.
        val token = prefs.accessToken ?: return
        // Any exception during setup is swallowed, so connect never throws.
        runCatching {
            val baseRoot = prefs.apiBaseUrl.removeSuffix("/api/v1").removeSuffix("/")
            val opts = IO.Options().apply {
                path = "/api/socket.io"
                auth = mapOf("token" to token)
                reconnection = true
            }
            socket?.disconnect()
            val newSocket = IO.socket(baseRoot, opts)

            newSocket.on("message:new") { args ->
                val raw = args.firstOrNull()?.toString() ?: return@on
                // Payloads missing roomId, message or body are dropped; a missing sender name
                // falls back to a fixed label.
                runCatching {
                    val obj = Gson().fromJson(raw, JsonObject::class.java) ?: return@runCatching
                    val roomId = obj.str("roomId") ?: return@runCatching
                    val msgObj = obj.getAsJsonObject("message") ?: return@runCatching
                    val text = msgObj.str("body") ?: return@runCatching
                    val sender = msgObj.getAsJsonObject("sender")?.str("displayName") ?: "Собеседник"
                    onMessageReceived(roomId, sender, text)
                }
            }

            newSocket.on("typing") { args ->
                val raw = args.firstOrNull()?.toString() ?: return@on
                runCatching {
                    val obj = Gson().fromJson(raw, JsonObject::class.java) ?: return@runCatching
                    val roomId = obj.str("roomId") ?: return@runCatching
                    // An absent typing flag counts as stopped typing.
                    val isTyping = obj.boolVal("typing") ?: false
                    onTypingChanged(roomId, isTyping)
                }
            }

            newSocket.on("notification:new") { args ->
                val raw = args.firstOrNull()?.toString() ?: return@on
                runCatching {
                    // Notifications are delivered even with missing fields, which fall back to a
                    // default title, an empty body and type SYSTEM.
                    val obj = Gson().fromJson(raw, JsonObject::class.java)
                    val title = obj?.str("title") ?: "SWAP Life"
                    val body = obj?.str("body") ?: ""
                    val type = obj?.str("type") ?: "SYSTEM"
                    onNotificationReceived(title, body, type)
                }
            }

            newSocket.connect()
            socket = newSocket
        }
    }

    /**
     * JSONObject.put declares a checked JSONException, which this annotation exposes to Java
     * callers.
     */
    @Throws(JSONException::class)
    fun joinRoom(roomId: String) {
        val payload = JSONObject().apply { put("roomId", roomId) }
        socket?.emit("room:join", payload)
    }

    fun emitTyping(roomId: String, typing: Boolean) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("typing", typing)
        }
        socket?.emit("typing", payload)
    }

    fun disconnect() {
        socket?.disconnect()
        socket = null
    }
}
