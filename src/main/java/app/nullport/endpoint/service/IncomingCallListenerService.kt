/*
 * Keeps a signaling connection open while a session is stored and turns incoming call signals into
 * ringing notifications. onCreate builds the session store, notification helper and signaling
 * client, passing itself as the listener so signals arrive in handleSignal. onStartCommand either
 * tears everything down on the stop action, or checks for a session, goes foreground with a
 * low-priority status notification and connects. For RINGING and OFFER signals, handleSignal posts
 * a full-screen call notification. Its Answer opens CallActivity and its Decline goes to
 * CallForegroundService, which cancels the notification by the same call-id-derived id.
 */
package app.nullport.endpoint.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.nullport.endpoint.ui.CallActivity
import unnamed.CallNotificationHelper
import unnamed.CallSignal
import unnamed.CallSignalListener
import unnamed.AuthStore
import unnamed.ForegroundServiceCompat
import unnamed.NotificationBuilder
import unnamed.SignalingClient
import okhttp3.OkHttpClient

/**
 * Foreground service that keeps the signaling connection open to listen for incoming calls.
 *
 * Behaviour:
 * - Connects the signaling client on start.
 * - On RINGING / OFFER, posts a full-screen incoming-call notification that opens CallActivity.
 * - Stops when no session is stored or on the app.nullport.endpoint.STOP_CALL_LISTENING action.
 */
class IncomingCallListenerService : Service(), CallSignalListener {
    /**
     * Set in onCreate, which always runs before onStartCommand, handleSignal and onDestroy can use
     * it.
     */
    private lateinit var signalingClient: SignalingClient
    private lateinit var notificationHelper: CallNotificationHelper
    private lateinit var sessionStore: AuthStore

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        sessionStore = AuthStore(applicationContext)
        notificationHelper = CallNotificationHelper(applicationContext)
        signalingClient = SignalingClient(
            OkHttpClient(),
            sessionStore,
            this
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the connection on every destroy path, including a system kill after the stop
        // action already closed it once.
        signalingClient.close()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "app.nullport.endpoint.STOP_CALL_LISTENING") {
            signalingClient.close()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Without a stored session, don't start.
        val session = sessionStore.currentSession()
        // This check runs on every start, including a sticky restart with a null intent, so the
        // listener stops itself after the session is cleared.
        if (session == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Promote ourselves to the user-visible foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Q, startForeground posts the same status notification under the fixed id 9202.
            ForegroundServiceCompat.start(this, createListenerNotification())
        } else {
            startForeground(9202, createListenerNotification())
        }

        // Connect the signaling client and leave it live.
        signalingClient.suspended = false
        signalingClient.connect()
        // After a kill, a sticky restart delivers a null intent, which passes the session check
        // again and reconnects.
        return START_STICKY
    }

    override fun handleSignal(signal: CallSignal) {
        // Signal types other than RINGING and OFFER are ignored here.
        when (signal.type) {
            "RINGING", "OFFER" -> {
                // A signal without a room id or sender is dropped, since the id and the
                // notification text need both.
                val callId = signal.roomId ?: return
                val from = signal.sender ?: return
                // Ignore ICE-restart offers.
                if (signal.payload.optBoolean("is_ice_restart", false)) return

                // The activity and service PendingIntents share this request code without clashing
                // because they are different kinds. A repeat signal for the same call updates
                // their extras through FLAG_UPDATE_CURRENT.
                val requestCode = callId.hashCode()
                val callActivityIntent = Intent(this, CallActivity::class.java).apply {
                    // When the signal has no room code, the sender is used as the room code.
                    putExtra("extra_room_code", signal.roomCode ?: from)
                    putExtra("extra_call_type", signal.callType)
                    // The activity is started from a service context, outside any task, so it
                    // needs a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    requestCode,
                    callActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val hangupIntent = Intent(this, CallForegroundService::class.java).apply {
                    action = "app.nullport.endpoint.HANG_UP_CALL"
                    // Names the call whose incoming notification Decline removes.
                    putExtra("extra_call_id", callId)
                }
                val hangupPendingIntent = PendingIntent.getService(
                    this,
                    requestCode,
                    hangupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Must match the id CallForegroundService cancels on Decline: 9200 plus the call
                // id's hashCode, so "abc" gives 105554. Int addition wraps on overflow in both
                // places alike.
                val id = 9200 + callId.hashCode()
                CallNotificationHelper.tryAcquire(notificationHelper, true)
                // This channel is registered by CallForegroundService.onCreate, not by this
                // service.
                val builder = NotificationBuilder(notificationHelper.context, "nullport_incoming_call_channel")
                builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Incoming ${signal.callType.lowercase()} call")
                builder.contentText = NotificationBuilder.limitCharSequenceLength(from)
                builder.notification.icon = android.R.drawable.sym_call_incoming
                builder.priority = Notification.PRIORITY_HIGH
                builder.category = Notification.CATEGORY_CALL
                // The same PendingIntent serves as both the full-screen intent and the Answer
                // action, so both open CallActivity with the same extras.
                builder.fullScreenIntent = pendingIntent
                builder.addFlag(Notification.FLAG_HIGH_PRIORITY)
                // An ongoing notification can't be swiped away; it stays up until it is cancelled,
                // as Decline does.
                builder.addFlag(Notification.FLAG_ONGOING_EVENT)
                builder.addAction(android.R.drawable.ic_menu_call, "Answer", pendingIntent)
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", hangupPendingIntent)
                val notification = builder.build()
                notificationHelper.notificationManager.notify(id, notification)
            }
        }
    }

    /**
     * Mute changes don't affect the listener, so the callback does nothing.
     */
    override fun onMuteChanged(muted: Boolean) {}

    private fun createListenerNotification(): Notification {
        val channelId = "nullport_call_listener_channel"
        val title = "NullPort"
        val text = "Listening for incoming calls and messages"

        val builder = NotificationBuilder(this, channelId)
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title)
        builder.contentText = NotificationBuilder.limitCharSequenceLength(text)
        builder.notification.icon = android.R.drawable.stat_sys_data_bluetooth
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.priority = Notification.PRIORITY_MIN
        val notification = builder.build()

        // The channel is registered after building but before the caller posts the notification
        // through the foreground start. Minimum importance keeps the listener status out of the
        // way.
        val channel = NotificationChannel(channelId, "Call listener", NotificationManager.IMPORTANCE_MIN)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
        return notification
    }
}
