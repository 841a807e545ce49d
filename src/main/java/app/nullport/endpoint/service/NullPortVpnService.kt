/*
 * Runs the VPN as a foreground service. A START_VPN intent is checked for a session key and an
 * access token, the session fields are stored, running is set and a TunnelStarter is run on its
 * own thread; connect then opens the relay WebSocket, served by a TunnelSocketListener. The
 * running flag gates both ends: a second START while running is ignored, and stopVpn tears down
 * only on the call that flips it from true to false. deriveKey turns the stored secret and share
 * id into a 32-byte key per epoch. State reaches the app through package-scoped broadcasts and an
 * ongoing notification whose DISCONNECT action sends STOP_VPN back here.
 */
package app.nullport.endpoint.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import unnamed.NotificationBuilder
import unnamed.SettingsStore
import unnamed.TunnelSocketListener
import unnamed.TunnelStarter

/**
 * VpnService that carries the tun interface's packets over an authenticated relay WebSocket.
 */
class NullPortVpnService : VpnService() {

    @JvmField val logTag = "NullPortVpnService"
    val channelId = "nullport_vpn_channel"
    val notificationId = 8769

    /**
     * Closed and cleared by stopVpn.
     */
    @JvmField var tunnelDescriptor: ParcelFileDescriptor? = null
    /**
     * Set in onStartCommand just before the engine thread starts; cleared only by the getAndSet in
     * stopVpn, so teardown runs once per session.
     */
    @JvmField val running = AtomicBoolean(false)

    // Engine socket & tunnel streams
    var engine: WebSocket? = null
    /**
     * Kept so stopVpn can shut down this client's dispatcher executor after closing the socket.
     */
    var webSocketClient: OkHttpClient? = null
    @JvmField var tunnelOutput: FileOutputStream? = null

    /**
     * Read by deriveKey together with shareId; both are set in onStartCommand before the engine
     * thread starts.
     */
    var sessionSecret: String? = null
    var shareId: String? = null
    @JvmField var sessionCounter = 0L
    var connectedSinceMillis = 0L
    @JvmField val bytesSent = AtomicLong()
    val bytesReceived = AtomicLong()
    val packetsSent = AtomicLong()
    val packetsReceived = AtomicLong()
    val errorCount = AtomicLong()
    @JvmField val lastKeepAliveAt = AtomicLong()

    companion object {
        const val DEFAULT_FLAG = 0
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_VPN_TOKEN = "extra_vpn_token"
    }

    /**
     * setPackage limits delivery to this app's own package; state is a short tag such as "ERROR"
     * or "DISCONNECTED" and message is readable text.
     */
    fun broadcastState(state: String, message: String) {
        val intent = Intent("app.nullport.endpoint.VPN_STATE_CHANGED").setPackage(packageName)
            .putExtra("extra_vpn_state", state)
            .putExtra("extra_vpn_message", message)
        sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            channelId,
            "NullPort Encrypted Virtual Network",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows live VPN tunnel state and disconnect killswitch"
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same id is harmless, so repeated
        // onCreate calls are fine.
        nm.createNotificationChannel(channel)
        Log.i(logTag, "NullPortVpnService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing if the session was already stopped, because stopVpn returns early when
        // running is false.
        stopVpn()
        Log.i(logTag, "NullPortVpnService destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // The notification's DISCONNECT action delivers this intent.
        if (action == "app.nullport.endpoint.STOP_VPN") {
            Log.i(logTag, "Explicit STOP requested for NullPort VPN")
            stopVpn()
            return START_NOT_STICKY
        }

        if (intent != null && action == "app.nullport.endpoint.START_VPN") {
            if (running.get()) {
                // The session already running is kept and its parameters are not replaced.
                return START_STICKY
            }

            // Any missing extra falls back to a default, except the session key and the access
            // token, which have no default and are checked below.
            val sessionId = intent.getStringExtra("extra_session_id") ?: "android_vpn_session"
            val virtualIp = intent.getStringExtra("extra_virtual_ip") ?: "10.240.0.2"
            val peerIp = intent.getStringExtra("extra_peer_virtual_ip") ?: "10.240.0.1"
            val prefixLength = intent.getIntExtra("extra_prefix_len", 24)
            val mtu = intent.getIntExtra("extra_mtu", 1420)
            val sessionSecret = intent.getStringExtra("extra_p2p_session_key")
            val accessToken = intent.getStringExtra("extra_access_token")
            val role = intent.getStringExtra("extra_relay_role") ?: "peer"

            // This runs before the key check, so the service is in the foreground even on the
            // refusing path, which then removes it itself.
            startForeground(notificationId, buildNotification(virtualIp, peerIp))

            if (sessionSecret.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
                Log.e(logTag, "Refusing VPN start without server-issued session and authentication keys")
                broadcastState("ERROR", "Missing authentication or session key for VPN.")
                stopVpn()
                // stopVpn() returns early while not running, so leave the foreground state here
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            // Set before the thread starts so a START arriving during setup takes the early return
            // above.
            running.set(true)
            this.sessionSecret = sessionSecret
            this.shareId = sessionId

            val engineRunnable = TunnelStarter(
                this,
                sessionId,
                mtu,
                virtualIp,
                prefixLength,
                peerIp,
                role,
                accessToken
            )
            
            // The engine work runs off the main thread; this method returns at once with
            // START_STICKY.
            Thread(engineRunnable, "NullPort-VPN-Engine").start()
        }
        // Intents with no action or an unknown action reach here and change nothing.
        return START_STICKY
    }

    fun buildNotification(localIp: String, peerIp: String): Notification {
        val disconnectIntent = Intent(this, NullPortVpnService::class.java).apply {
            action = "app.nullport.endpoint.STOP_VPN"
        }
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent per build;
        // FLAG_IMMUTABLE keeps the stop intent from being altered by the receiver.
        val disconnectPendingIntent = PendingIntent.getService(
            this, 2, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationBuilder(this, channelId)
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("NullPort VPN Active")
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Connected: $localIp ↔ $peerIp")
        builder.notification.icon = android.R.drawable.stat_sys_data_bluetooth
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.priority = Notification.PRIORITY_LOW
        builder.category = Notification.CATEGORY_SERVICE
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "DISCONNECT", disconnectPendingIntent)
        return builder.build()
    }

    /**
     * Builds a fresh client with 15-second connect, read and write timeouts and opens the socket
     * at the relay base URL plus "/ws/tcp/<sessionId>/<tunId>", authenticated by a bearer token.
     * The returned WebSocket is kept in engine so stopVpn can close it.
     */
    fun connect(
        sessionId: String,
        tunId: String,
        accessToken: String,
        inputStream: FileInputStream,
        mtu: Int
    ) {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).writeTimeout(15L, TimeUnit.SECONDS)
        clientBuilder.retryOnConnectionFailure(true)
        val client = clientBuilder.build()
        webSocketClient = client

        val request = Request.Builder()
        request.url(SettingsStore.relayUrl() + "/ws/tcp/$sessionId/$tunId")
        request.header("Authorization", "Bearer $accessToken")

        engine = client.newWebSocket(
            request.build(),
            TunnelSocketListener(
                this,
                sessionId,
                inputStream,
                mtu
            )
        )
    }

    /**
     * Derives a 32-byte key for one epoch in two steps: an extract step, HMAC keyed by the share
     * id over the session secret, then an expand step chaining HMAC blocks over the previous
     * block, the epoch context and a one-byte counter. For epoch 3 the context is
     * "nullport-vpn-mac-v1-epoch-3"; the first block is HMAC(prk, context + 0x01), already 32
     * bytes, so the loop runs once. It throws if the secret or share id is unset or the epoch is
     * negative.
     */
    fun deriveKey(epoch: Long): ByteArray {
        val secret = sessionSecret ?: error("VPN session secret unavailable")
        val id = shareId ?: error("VPN share id unavailable")
        require(epoch >= 0) { "VPN key epoch must be non-negative" }
        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        val labelBytes = id.toByteArray(Charsets.UTF_8)
        val contextBytes = "nullport-vpn-mac-v1-epoch-$epoch".toByteArray(Charsets.US_ASCII)

        fun hmac(key: ByteArray, data: ByteArray): ByteArray {
            return Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(key, "HmacSHA256"))
            }.doFinal(data)
        }

        val prk = hmac(labelBytes, secretBytes)
        val output = ByteArray(32)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // HMAC-SHA256 yields 32 bytes, equal to output.size, so the loop runs once; the loop and
        // the byte counter only matter if the output grows.
        while (offset < output.size) {
            previous = hmac(prk, previous + contextBytes + byteArrayOf(counter.toByte()))
            val bytesToCopy = minOf(previous.size, output.size - offset)
            System.arraycopy(previous, 0, output, offset, bytesToCopy)
            offset += bytesToCopy
            counter++
        }
        return output
    }

    /**
     * Whole ten-minute periods since connectedSinceMillis on the elapsedRealtime clock; 0 while
     * that is unset. For example, 25 minutes elapsed is 1,500,000 ms, and 1,500,000 / 600,000
     * gives 2.
     */
    fun getElapsedTenMinutes(): Long {
        if (connectedSinceMillis == 0L) return 0
        val elapsedMs = SystemClock.elapsedRealtime() - connectedSinceMillis
        // Clamps a start time that lies ahead of now to 0 elapsed time.
        val elapsedSafe = if (elapsedMs < 0) 0L else elapsedMs
        return elapsedSafe / (600 * 1000) // 10 minutes in milliseconds
    }

    fun stopVpn() {
        // Only the caller that changes running from true to false goes on, so concurrent or
        // repeated stops clean up once.
        if (!running.getAndSet(false)) return

        broadcastState("DISCONNECTED", "VPN disconnected")

        // 1. Kill active network engine socket
        try {
            // Code 1000 is the WebSocket normal-closure status; close errors are ignored so the
            // remaining cleanup still runs.
            engine?.close(1000, "VPN disconnected")
        } catch (e: Exception) {}
        engine = null

        webSocketClient?.dispatcher?.let { it.executorService.shutdown() }
        webSocketClient = null

        // 2. Close the tunnel output stream and descriptor
        runCatching { tunnelOutput?.close() }
        tunnelOutput = null

        try {
            tunnelDescriptor?.close()
        } catch (e: Exception) {}
        tunnelDescriptor = null

        // Removes the notification along with the foreground state, then ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(logTag, "NullPort VPN session terminated and cleaned up")
    }
}
