/*
 * Shares a USB device from this phone while a remote session is active and stops everything on a
 * killswitch action. onStartCommand needs a session id and access token. It goes foreground with a
 * stop-sharing notification, opens the named device through UsbConnectionManager when both it and
 * UsbManager list it, and starts the USB/IP engine's accept thread once. Each valid start replaces
 * the relay client with one for the new session. The stop action launches the session cancel
 * routine in the background and, without waiting for it, stops the engine and relay, closes
 * devices and removes the service. onDestroy repeats the same teardown for whatever is still held.
 */
package app.nullport.endpoint.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AudioBridgeClient
import unnamed.cancelSessionRoutine
import unnamed.NotificationBuilder
import unnamed.UsbIpAcceptLoop
import unnamed.StateDispatcher
import unnamed.UsbConnectionManager
import unnamed.UsbIpServer

/**
 * Foreground service that shares a USB device through a user-space USB/IP server,
 * keeps the relay connection for the session and offers a stop action in its notification.
 */
class NullPortShareService : Service() {
    private val tag = "NullPortService"
    /**
     * Exposes the private log tag read-only.
     */
    val TAG: String get() = tag
    private val channelId = "nullport_sharing_channel"
    /**
     * Fixed id, so every start replaces the same foreground notification instead of adding one.
     */
    private val notificationId = 8768

    // Core engines
    private lateinit var usbHostBridge: UsbConnectionManager
    /**
     * Null while no engine runs; the stop path resets it so the next start builds a fresh engine.
     */
    private var usbIpEngine: UsbIpServer? = null
    private var relay: AudioBridgeClient? = null
    // Active Session Identifiers
    private var sessionId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        usbHostBridge = UsbConnectionManager(applicationContext)

        val channel = NotificationChannel(
            channelId,
            "NullPort Active Share Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows persistent sharing status and killswitch"
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
        Log.i(tag, "NullPortShareService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the stop path these fields are already null, so only closeAll runs again here.
        usbIpEngine?.stop()
        relay?.disconnect()
        usbHostBridge.closeAll()
        Log.i(tag, "NullPortShareService destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A missing extra, or a null intent, falls back to this label, which then also serves as
        // the device lookup key.
        val deviceName = intent?.getStringExtra("extra_device_name") ?: "USB Peripheral"

        if (action == "app.nullport.endpoint.STOP_SHARING") {
            // The stop intent built below carries the session id; without it, the last stored
            // session id is used.
            val stopSessionId = intent?.getStringExtra("extra_session_id") ?: sessionId
            Log.i(tag, "Emergency STOP requested via killswitch for session $stopSessionId")

            if (!stopSessionId.isNullOrBlank()) {
                val appContext = applicationContext
                // The scope is created here and not tied to the service, so the cancel routine can
                // outlive onDestroy and is never awaited before teardown.
                CoroutineScope(Dispatchers.IO).launch {
                    cancelSessionRoutine(appContext, stopSessionId, this@NullPortShareService)
                }
            }

            // Stop engines immediately
            usbIpEngine?.stop()
            relay?.disconnect()
            relay = null
            usbIpEngine = null
            usbHostBridge.closeAll()

            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val incomingSessionId = intent?.getStringExtra("extra_session_id")
        val accessToken = intent?.getStringExtra("extra_access_token")
        val sessionKey = intent?.getStringExtra("extra_p2p_session_key")

        // The session key is optional and may reach the relay client as null; only the session id
        // and token are required.
        if (incomingSessionId.isNullOrBlank() ||
            accessToken.isNullOrBlank()
        ) {
            Log.e(tag, "Refusing to start an unauthenticated USB relay")
            stopSelf()
            return START_NOT_STICKY
        }

        // Kept as the fallback for a stop action that arrives without a session id.
        sessionId = incomingSessionId

        // Stop action for the notification
        val stopIntent = Intent(this, NullPortShareService::class.java).apply {
            this.action = "app.nullport.endpoint.STOP_SHARING"
            putExtra("extra_session_id", incomingSessionId)
        }
        // With fixed request code 1 and FLAG_UPDATE_CURRENT, each start rewrites the one stop
        // PendingIntent, so it always carries the newest session id.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationBuilder(this, channelId)
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("NullPort Sharing Active")
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Sharing $deviceName remotely")
        builder.notification.icon = android.R.drawable.stat_sys_data_bluetooth
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.priority = Notification.PRIORITY_LOW
        builder.category = Notification.CATEGORY_SERVICE
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP SHARING", stopPendingIntent)
        val notification = builder.build()

        startForeground(notificationId, notification)

        // Initialize standard user-space USB/IP server
        if (usbIpEngine == null) {
            // Open the device if the bridge lists it
            val deviceMatch = usbHostBridge.listDevices().find { it.deviceName == deviceName }
            // The device is opened only when the bridge and UsbManager both list the name. With
            // the default "USB Peripheral" label, the UsbManager lookup by that name is what
            // decides the open step.
            if (deviceMatch != null) {
                val manager = getSystemService(Context.USB_SERVICE) as UsbManager
                val usbDevice = manager.deviceList[deviceName]
                if (usbDevice != null) {
                    usbHostBridge.openDevice(usbDevice)
                }
            }
            // The engine is created even when no device was opened.
            val engine = UsbIpServer(usbHostBridge, deviceName)
            usbIpEngine = engine
            // Start the server thread only once
            if (engine.running.compareAndSet(false, true)) {
                val thread = Thread(UsbIpAcceptLoop(engine), "UsbIpServerThread")
                thread.start()
                engine.serverThread = thread
            }
            // Logs 3240, the same port value passed to the relay client below.
            Log.i(tag, "USB/IP user-space engine started on port 3240")
        }

        // Set up relay connection for this specific access
        relay?.disconnect()
        val client = AudioBridgeClient(
            incomingSessionId,
            "host",
            accessToken,
            3240,
            sessionKey,
            StateDispatcher(this, 1)
        )
        client.connect()
        relay = client

        // A sticky restart delivers a null intent, which has no session id or token, so the
        // restarted service refuses and stops itself.
        return START_STICKY
    }
}
