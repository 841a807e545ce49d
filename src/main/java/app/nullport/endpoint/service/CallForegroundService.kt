/*
 * Keeps an active call in the foreground with an ongoing notification and ends it when a hang-up
 * action arrives. onCreate registers the three notification channels the app posts to. This
 * includes the incoming-call channel used by IncomingCallListenerService for ringing
 * notifications, which is created here and not in that service. onStartCommand handles one of two
 * cases. A hang-up action removes any named incoming notification and stops the service. Otherwise
 * it builds the ongoing notification from the call id, peer label and video extras, and promotes
 * the service with a microphone or camera-plus-microphone foreground type.
 */
package app.nullport.endpoint.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.nullport.endpoint.ui.CallActivity
import unnamed.ForegroundServiceCompat
import unnamed.NotificationBuilder

/**
 * Foreground service that shows a visible in-call notification with the remote peer's label
 * and a hang-up action.
 */
class CallForegroundService : Service() {
    private val tag = "CallForegroundService"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create the call and chat notification channels
        val channel = NotificationChannel(
            "nullport_incoming_call_channel",
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Rings for an incoming NullPort audio/video call"
            enableVibration(true)
        }
        // Creating a channel whose id already exists only updates its name and description, so
        // running onCreate again leaves the user's chosen importance in place.
        nm.createNotificationChannel(channel)

        // Low importance keeps the in-call status notification silent, unlike the high-importance
        // ringing channel above.
        val ongoingChannel = NotificationChannel(
            "nullport_ongoing_call_channel",
            "Ongoing call",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Persistent status for an active NullPort call"
        }
        nm.createNotificationChannel(ongoingChannel)

        val chatChannel = NotificationChannel(
            "nullport_chat_message_channel",
            "Chat messages",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "New NullPort chat messages"
        }
        nm.createNotificationChannel(chatChannel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both this notification's Hang up action and the incoming-call Decline action send this
        // action. Decline names its call, whose incoming notification is removed. The service
        // leaves the foreground and stops without a restart.
        if (intent?.action == "app.nullport.endpoint.HANG_UP_CALL") {
            Log.i(tag, "Hang-up requested via notification")
            // The id is computed the same way as the incoming-call notification in
            // IncomingCallListenerService: for call id "abc", hashCode is 96354, so notification
            // 105554 is cancelled. Without the extra, nothing is cancelled.
            intent.getStringExtra("extra_call_id")?.let { getSystemService(NotificationManager::class.java).cancel(9200 + it.hashCode()) }
            // Removes this service's ongoing notification before stopping, so no stale in-call
            // status is left behind.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Without a call id, no notification is built and startForeground is never reached.
        val callId = intent?.getStringExtra("extra_call_id") ?: return START_NOT_STICKY
        val peerLabel = intent.getStringExtra("extra_peer_label") ?: "NullPort call"
        val isVideo = intent.getBooleanExtra("extra_is_video", false)

        // Pending intent back to CallActivity
        val activityIntent = Intent(this, CallActivity::class.java).apply {
            putExtra("extra_call_id", callId)
        }
        // The call id's hashCode is the request code, so a later start for the same call reuses
        // this PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        val activityPi = PendingIntent.getActivity(
            this, callId.hashCode(), activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Pending intent for hang-up
        val hangupIntent = Intent(this, CallForegroundService::class.java).apply {
            // This hang-up intent carries no call id, so it only stops this service; the
            // incoming-notification cancel above runs only for Decline.
            action = "app.nullport.endpoint.HANG_UP_CALL"
        }
        val hangupPi = PendingIntent.getService(
            this, callId.hashCode(), hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Q and later the result is never 0, so the typed start below runs there and plain
        // startForeground with id 9201 runs only on older releases.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isVideo) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

        val builder = NotificationBuilder(this, "nullport_ongoing_call_channel")
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("NullPort call in progress")
        builder.contentText = NotificationBuilder.limitCharSequenceLength(peerLabel)
        builder.notification.icon = android.R.drawable.sym_call_outgoing
        // Marks the notification as ongoing so it stays up while the service runs in the
        // foreground.
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.contentIntent = activityPi
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hang up", hangupPi)
        val notif = builder.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type != 0) {
            ForegroundServiceCompat.startWithType(this, notif, type)
        } else {
            startForeground(9201, notif)
        }
        // The system will not restart the service with a null intent after killing it; a new start
        // command is needed.
        return START_NOT_STICKY
    }
}
