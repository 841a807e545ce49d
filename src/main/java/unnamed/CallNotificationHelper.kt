/*
 * Creates three notification channels (incoming calls, ongoing call, chat messages) on
 * construction and keeps a sliding-window rate limiter for notification requests. The limiter's
 * state is the helper's own deque of accepted request times. The companion's tryAcquire trims
 * expired times from the front and appends the current time whenever it accepts a request.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import java.util.ArrayDeque

public class CallNotificationHelper(val context: Context) {
    val tag = "CallNotificationManager"
    val maxRequests = 5

    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Times are appended at the back and removed from the front, so the head is always the oldest
     * accepted request still counted.
     */
    val recentTimestamps = ArrayDeque<Long>()

    companion object {
        const val INCOMING_CHANNEL = "nullport_incoming_call_channel"
        const val ONGOING_CHANNEL = "nullport_ongoing_call_channel"
        const val MESSAGE_CHANNEL = "nullport_chat_message_channel"

        // Allows at most maxRequests per one-second window; a forced request is always let through.
        @JvmStatic
        fun tryAcquire(helper: CallNotificationHelper, force: Boolean): Boolean {
            val currentTime = System.currentTimeMillis()
            val windowMs = 1000L

            // Drops entries that are 1000 ms old or older; at time 5000 an entry from 4000 is
            // removed, but one from 4001 stays.
            while (helper.recentTimestamps.isNotEmpty() &&
                currentTime - helper.recentTimestamps.peekFirst() >= windowMs
            ) {
                helper.recentTimestamps.pollFirst()
            }

            // Forced requests are recorded too, so they count against later non-forced ones. With
            // 5 entries in the window, a forced call makes 6, and non-forced calls fail until
            // enough entries expire.
            if (helper.recentTimestamps.size < helper.maxRequests || force) {
                helper.recentTimestamps.addLast(currentTime)
                return true
            }
            return false
        }
    }

    /**
     * Runs on every construction. Re-creating an existing channel ID keeps the channel, and its
     * importance stays whatever the user set after it was first created.
     */
    init {
        val callChannel = NotificationChannel(
            INCOMING_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Rings for an incoming NullPort audio/video call"
            enableVibration(true)
        }

        notificationManager.createNotificationChannel(callChannel)

        val active = NotificationChannel(
            ONGOING_CHANNEL, "Ongoing call", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Persistent status for an active NullPort call" }

        notificationManager.createNotificationChannel(active)

        val messageChannel = NotificationChannel(
            MESSAGE_CHANNEL, "Chat messages", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "New NullPort chat messages" }

        notificationManager.createNotificationChannel(messageChannel)
    }
}
