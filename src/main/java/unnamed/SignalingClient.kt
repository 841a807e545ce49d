package unnamed

import android.os.Handler
import android.os.Looper
import app.nullport.endpoint.ui.CallActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The call-signaling WebSocket: `/ws/signal/<room>` for a call screen, `/ws/signal/<username>`
 * for the incoming-call listener. Sent signals carry this member as sender and the room; received
 * signals meant for another member are dropped, the rest go to the listener on the main thread.
 * A dropped socket reconnects after two seconds until close().
 */
class SignalingClient(
    private val client: OkHttpClient,
    private val sessionStore: AuthStore,
    @JvmField val listener: CallSignalListener,
) {
    /** Set by close(); cleared by the owner before it connects again. */
    @JvmField
    @Volatile
    var suspended = false

    @Volatile
    private var socket: WebSocket? = null
    private var generation = 0
    private var username: String? = null
    private var room: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun connect() {
        if (socket != null) return
        val session = sessionStore.currentSession() ?: return
        username = session.username
        room = (listener as? CallActivity)?.roomCode
        val request = Request.Builder().url(SettingsStore.relayUrl() + "/ws/signal/" + (room ?: session.username))
            .header("Authorization", "Bearer " + session.accessToken).build()
        socket = client.newWebSocket(request, Listener(++generation))
    }

    fun send(signal: CallSignal): Boolean {
        val stamped = signal.copy(sender = signal.sender ?: username, roomCode = signal.roomCode ?: room)
        return socket?.send(stamped.toJson().toString()) ?: false
    }

    fun close() {
        suspended = true
        generation++
        mainHandler.removeCallbacksAndMessages(null)
        socket?.close(1000, "signaling closed")
        socket = null
    }

    private fun dropped(gen: Int) {
        mainHandler.post {
            if (gen != generation || suspended) return@post
            socket = null
            mainHandler.postDelayed({ if (!suspended) connect() }, 2000)
        }
    }

    private inner class Listener(private val gen: Int) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val signal = runCatching { CallSignal.fromJson(JSONObject(text)) }.getOrNull() ?: return
            val me = username?.trim()?.lowercase()
            if (signal.peerId != null && signal.peerId.trim().lowercase() != me) return
            mainHandler.post { if (gen == generation) listener.handleSignal(signal) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(gen)
    }
}
