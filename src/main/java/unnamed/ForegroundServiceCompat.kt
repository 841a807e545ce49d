package unnamed

import android.app.Notification
import android.app.Service
import android.os.Build

/** Puts the call services in the foreground (ServiceCompat.startForeground, with the type where the platform has it). */
object ForegroundServiceCompat {
    private const val CALL_NOTIFICATION_ID = 9201
    private const val LISTENER_NOTIFICATION_ID = 9202

    /** The incoming-call listener, with the type its manifest entry declares. */
    fun start(service: Service, notification: Notification) {
        service.startForeground(LISTENER_NOTIFICATION_ID, notification)
    }

    /** The ongoing call, with the given foreground service type. */
    fun startWithType(service: Service, notification: Notification, type: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(CALL_NOTIFICATION_ID, notification, type)
        } else {
            service.startForeground(CALL_NOTIFICATION_ID, notification)
        }
    }
}
