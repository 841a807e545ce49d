package unnamed

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Carries a local TCP port over the share's relay WebSocket (/ws/relay/{sessionId}). The "host"
 * connects each guest connection to 127.0.0.1:localPort (the USB/IP server, the audio stream); a
 * guest listens on 127.0.0.1:localPort and forwards its local client. Binary frames carry the
 * bytes; text frames mark a connection's start ("open <session key>") and end ("close").
 * The state goes to statusCallback.
 */
class AudioBridgeClient(
    val sessionId: String,
    val relayRole: String,
    val accessToken: String,
    val localPort: Int,
    val p2pSessionKey: String?,
    val statusCallback: (String) -> Unit,
    /** Seconds between keep-alive frames on the relay. */
    val keepAliveInterval: Int = 30,
) {
    private val running = AtomicBoolean(false)
    private val isHost = relayRole == "host"
    @Volatile private var relay: PeerSession? = null
    @Volatile private var local: Socket? = null
    private var listener: ServerSocket? = null
    private var keepAlive: ScheduledExecutorService? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        if (!isHost) {
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), localPort))
            listener = server
            thread(name = "NullPortRelayListener") { acceptLocal(server) }
        }
        relay = PeerSession("/ws/relay/$sessionId", accessToken, RelayListener())
        keepAlive = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ relay?.send(KEEP_ALIVE) }, keepAliveInterval.toLong(), keepAliveInterval.toLong(), TimeUnit.SECONDS)
        }
    }

    fun connect() = start()

    fun stop() {
        if (!running.getAndSet(false)) return
        keepAlive?.shutdownNow()
        runCatching { listener?.close() }
        runCatching { local?.close() }
        local = null
        relay?.close()
        relay = null
    }

    fun disconnect() = stop()

    fun close() = stop()

    private fun report(state: String) {
        if (running.get()) statusCallback(state)
    }

    /** Guest: one local client at a time; a new one replaces the last. */
    private fun acceptLocal(server: ServerSocket) {
        try {
            while (running.get()) {
                val client = server.accept()
                runCatching { local?.close() }
                local = client
                relay?.send("open ${p2pSessionKey.orEmpty()}")
                thread(name = "NullPortRelayPump") { pump(client) }
            }
        } catch (e: Exception) {
            report("failed: ${e.message}")
        }
    }

    /** Local bytes to the relay until the local side ends, which ends the connection on the far side too. */
    private fun pump(socket: Socket) {
        try {
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            val buffer = ByteArray(16384)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                relay?.send(buffer.copyOf(count))
            }
        } catch (_: Exception) {
        } finally {
            runCatching { socket.close() }
            if (local === socket) {
                local = null
                relay?.send(CLOSE)
                if (isHost) report("guest detached")
            }
        }
    }

    /** Host: a guest's connection starts; only a guest that knows the share's key is let through. */
    private fun openLocal(key: String) {
        if (p2pSessionKey != null && key != p2pSessionKey) {
            relay?.send(CLOSE)
            report("refused a guest with a wrong session key")
            return
        }
        runCatching { local?.close() }
        try {
            val socket = Socket(InetAddress.getLoopbackAddress(), localPort)
            local = socket
            thread(name = "NullPortRelayPump") { pump(socket) }
            report("guest attached")
        } catch (e: Exception) {
            relay?.send(CLOSE)
            report("local port $localPort unreachable: ${e.message}")
        }
    }

    private inner class RelayListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A host's own link is not news; its guests coming and going are.
            if (!isHost) report("connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when {
                text.startsWith("open") -> if (isHost) openLocal(text.removePrefix("open").trim())
                text == CLOSE -> {
                    val socket = local ?: return
                    local = null
                    runCatching { socket.close() }
                    if (isHost) report("guest detached")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val socket = local ?: return
            try {
                socket.getOutputStream().write(bytes.toByteArray())
            } catch (_: Exception) {
                runCatching { socket.close() }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            report("closed")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            report("failed: ${t.message}")
        }
    }

    private companion object {
        const val CLOSE = "close"
        const val KEEP_ALIVE = "keepalive"
    }
}
