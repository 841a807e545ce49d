package unnamed

import android.util.Log
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The USB/IP server thread: listens on UsbIpServer.PORT and serves each client on its own
 * thread through DispatchRunnable's USB/IP client session, until the server stops.
 */
class UsbIpAcceptLoop(private val server: UsbIpServer) : Runnable {
    override fun run() {
        try {
            val listener = ServerSocket()
            listener.reuseAddress = true
            listener.bind(InetSocketAddress(UsbIpServer.PORT))
            server.serverSocket = listener
            // A stop that came while binding finds no socket to close, so it is checked here.
            if (!server.running.get()) listener.close()
            while (server.running.get()) {
                val client = listener.accept()
                server.addClient(client)
                Thread({
                    try {
                        DispatchRunnable(2, server, client).run()
                    } finally {
                        server.removeClient(client)
                    }
                }, "UsbIpClient").start()
            }
        } catch (e: Exception) {
            if (server.running.get()) Log.e(server.logTag, "USB/IP server stopped: ${e.message}")
        } finally {
            server.running.set(false)
            runCatching { server.serverSocket?.close() }
        }
    }
}
