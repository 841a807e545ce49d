/*
 * Two paths share one stored session. connect() opens the WebSocket at the relay URL with a bearer
 * token and routes each parsed event to the listener. fetchRooms, fetchMessages and sendMessage
 * read the session on each call and go through CoordinatorClient. The socket field ties each
 * callback to the live socket so a stale one is ignored, and stopped ends the reconnect loop.
 */
package unnamed

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * The chat rooms and messages of the signed-in user at the coordinator, and the chat-event
 * WebSocket: each event goes to [listener]; a dropped socket is opened again 4 s later through
 * [delayedRunner] until the screen stops.
 */
class ChatClient(private val http: OkHttpClient, private val store: AuthStore, private val listener: ChatEventListener) {
    @JvmField @Volatile var stopped = false
    /**
     * Starts at -1 so the first connect() makes it 0, and onOpen resets it to 0. After two failed
     * tries in a row, the third connect() leaves it at 2.
     */
    @JvmField var retryCount = -1
    @JvmField val delayedRunner = DelayedRunner()
    @JvmField @Volatile var socket: WebSocket? = null

    fun connect() {
        // Returns early while a socket is held, so repeated calls do not open a second one.
        if (stopped || socket != null) return
        // With no stored session nothing opens and no reconnect is scheduled, so the loop ends
        // here.
        val session = store.read() ?: return
        retryCount++
        val request = Request.Builder().url(SettingsStore.relayUrl() + EVENTS_PATH)
            .header("Authorization", "Bearer ${session.accessToken}").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                retryCount = 0
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A malformed frame is logged and skipped, and the socket stays open.
                val event = try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    Log.w(TAG, "Ignoring malformed chat event")
                    return
                }
                // optString yields an empty string when type or room is missing.
                listener.onChatEvent(event.optString("type"), event.optString("room"), event)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Chat events failed: ${t.message}")
                dropped(webSocket)
            }
        })
    }

    private fun dropped(webSocket: WebSocket) {
        // Ignores a close or failure from a socket that was already replaced, so it cannot clear
        // or reschedule a newer socket.
        if (socket !== webSocket) return
        socket = null
        if (!stopped) {
            Log.i(TAG, "Reconnecting chat events, retry ${retryCount + 1}")
            // The scheduled connect() checks stopped and the session again before opening.
            delayedRunner.schedule { connect() }
        }
    }

    suspend fun fetchRooms(): List<JSONObject> {
        // Throws JSONException when the answer has no "rooms" array.
        val rooms = api("GET", "/api/chat/rooms", null).getJSONArray("rooms")
        return List(rooms.length()) { rooms.getJSONObject(it) }
    }

    suspend fun fetchMessages(roomCode: String): List<ChatMessage> {
        val messages = api("GET", roomPath(roomCode), null).getJSONArray("messages")
        return List(messages.length()) {
            val m = messages.getJSONObject(it)
            // id, sender_username and message are required and throw when missing. A missing
            // timestamp becomes an empty string.
            ChatMessage(m.getLong("id"), roomCode, m.getString("sender_username"), m.getString("message"), m.optString("timestamp"))
        }
    }

    suspend fun sendMessage(roomCode: String, text: String): JSONObject =
        api("POST", roomPath(roomCode), JSONObject().put("message", text))

    private suspend fun api(method: String, path: String, body: JSONObject?): JSONObject {
        // With no stored session the call fails as an IOException before any request is sent.
        val session = store.read() ?: throw IOException("Not signed in")
        return CoordinatorClient(session).request(method, path, session, body)
    }

    /**
     * The room code is URL-encoded so it stays one path segment. For example, "a b/c" becomes
     * "a+b%2Fc".
     */
    private fun roomPath(roomCode: String) = "/api/chat/rooms/" + URLEncoder.encode(roomCode, "UTF-8") + "/messages"

    companion object {
        const val TAG = "ChatClient"
        const val EVENTS_PATH = "/ws/chat/events"
    }
}
