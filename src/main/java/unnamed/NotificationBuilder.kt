/*
 * Wraps NotificationCompat.Builder in settable properties; each setter stores the value and
 * forwards it to the matching builder call at once. Icon and flags are collected on a separate
 * Notification object and are copied in only by build(), so they must be set before build() is
 * called. The JvmName annotations give the Java accessors names that do not clash with the
 * builder's own setContentTitle-style methods.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * androidx's NotificationCompat.Builder with the properties the services set. The icon and flags
 * set on `notification` are applied by build().
 */
class NotificationBuilder(context: Context, channelId: String) : NotificationCompat.Builder(context, channelId) {
    @get:JvmName("contentTitleValue") @set:JvmName("contentTitleValue")
    var contentTitle: CharSequence? = null
        set(value) { field = value; setContentTitle(value) }
    @get:JvmName("contentTextValue") @set:JvmName("contentTextValue")
    var contentText: CharSequence? = null
        set(value) { field = value; setContentText(value) }
    @get:JvmName("contentIntentValue") @set:JvmName("contentIntentValue")
    var contentIntent: PendingIntent? = null
        set(value) { field = value; setContentIntent(value) }
    @get:JvmName("fullScreenIntentValue") @set:JvmName("fullScreenIntentValue")
    var fullScreenIntent: PendingIntent? = null
        set(value) { field = value; setFullScreenIntent(value, true) }
    @get:JvmName("priorityValue") @set:JvmName("priorityValue")
    var priority: Int = NotificationCompat.PRIORITY_DEFAULT
        set(value) { field = value; setPriority(value) }
    @get:JvmName("categoryValue") @set:JvmName("categoryValue")
    var category: String? = null
        set(value) { field = value; setCategory(value) }
    @get:JvmName("pendingNotification")
    val notification = Notification()

    fun addFlag(flag: Int) {
        // Flags accumulate by OR, so repeated calls add flags and never clear one.
        notification.flags = notification.flags or flag
    }

    override fun build(): Notification {
        setSmallIcon(notification.icon)
        // Flags are ORed into the built notification, so flags the builder already set are kept
        // alongside the added ones.
        return super.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        /**
         * Cuts text longer than 5120 characters down to its first 5120; null and shorter text come
         * back unchanged.
         */
        fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5 * 1024) text.subSequence(0, 5 * 1024) else text
    }
}
