/*
 * Opens the socket at construction through the shared CoordinatorClient.http client, so creating a
 * PeerSession starts connecting at once. The given listener receives all of the socket's events.
 */
package unnamed

import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/** One endpoint's WebSocket on the relay at SettingsStore.relayUrl() + path. */
class PeerSession(path: String, accessToken: String?, listener: WebSocketListener) {
    private val socket: WebSocket = CoordinatorClient.http.newWebSocket(
        Request.Builder().url(SettingsStore.relayUrl() + path)
            .apply { if (accessToken != null) header("Authorization", "Bearer $accessToken") }.build(),
        listener,
    )

    /**
     * OkHttp returns false when it refuses the message, for example once the socket is closing or
     * its outgoing queue is full.
     */
    fun send(text: String): Boolean = socket.send(text)

    fun send(bytes: ByteArray): Boolean = socket.send(bytes.toByteString())

    fun close() {
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, "closed")
    }
}
