package unnamed

import android.os.SystemClock
import android.util.Log
import app.nullport.endpoint.service.NullPortVpnService
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Moves packets between the tun interface and the relay WebSocket: each packet read from the
 * interface goes out as one [NullPortVpnPacket] frame sealed with the key of the sender's current
 * epoch; each frame from the peer that verifies is written back into the interface.
 */
class TunnelSocketListener(
    private val service: NullPortVpnService,
    private val sessionId: String,
    private val input: FileInputStream,
    private val mtu: Int
) : WebSocketListener() {

    private val keys = ConcurrentHashMap<Long, ByteArray>()

    /** The epoch the peer's last verified frame was sealed in; its epochs only grow. */
    @Volatile
    private var peerEpoch = 0L

    private fun key(epoch: Long) = keys.getOrPut(epoch) { service.deriveKey(epoch) }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        service.connectedSinceMillis = SystemClock.elapsedRealtime()
        Log.i(service.logTag, "Relay tunnel open for session $sessionId")
        Thread(DispatchRunnable(8, service, webSocket), "NullPort-VPN-KeepAlive").apply { isDaemon = true }.start()
        Thread({ pump(webSocket) }, "NullPort-VPN-Tun").apply { isDaemon = true }.start()
    }

    /** Interface -> relay, one frame per packet, until the service stops or the interface closes. */
    private fun pump(webSocket: WebSocket) {
        val buffer = ByteArray(mtu)
        try {
            while (service.running.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                val frame = NullPortVpnPacket(++service.sessionCounter, 0, buffer.copyOf(read), ByteArray(0))
                    .encode(key(service.getElapsedTenMinutes()))
                if (webSocket.send(frame.toByteString())) {
                    service.bytesSent.addAndGet(frame.size.toLong())
                    service.packetsSent.incrementAndGet()
                }
            }
        } catch (e: IOException) {
            if (service.running.get()) {
                Log.w(service.logTag, "Tun read failed: ${e.message}")
                service.errorCount.incrementAndGet()
            }
        }
    }

    /** Relay -> interface. Frames that do not verify under any epoch the peer can be in are dropped. */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val frame = bytes.toByteArray()
        val packet = NullPortVpnPacket.decode(frame)
        val epochs = (peerEpoch..peerEpoch + EPOCH_WINDOW).asSequence() + (0 until peerEpoch).asSequence()
        val epoch = packet?.let { p -> epochs.firstOrNull { p.verify(key(it)) } }
        if (packet == null || epoch == null) {
            service.errorCount.incrementAndGet()
            return
        }
        peerEpoch = epoch
        service.bytesReceived.addAndGet(frame.size.toLong())
        // flags 1 is a keep-alive, with nothing for the interface
        if (packet.flags == 1) return
        try {
            service.tunnelOutput?.write(packet.payload)
            service.packetsReceived.incrementAndGet()
        } catch (e: IOException) {
            service.errorCount.incrementAndGet()
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        service.stopVpn()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!service.running.get()) return
        Log.e(service.logTag, "Relay tunnel failed: ${t.message}")
        service.broadcastState("ERROR", "Relay tunnel failed: ${t.message}")
        service.stopVpn()
    }

    companion object {
        /** How many ten-minute epochs (a week) a peer may be ahead of its last verified frame. */
        const val EPOCH_WINDOW = 6L * 24 * 7
    }
}
