/*
 * Runs a polling loop for the screen-share service. Each round reads the stored session, asks
 * CancelSessionUseCase for the share's status and stops the service if the status is one of four
 * end states. The loop ends quietly when the coroutine is cancelled or no session is stored. A
 * null status response just waits for the next round.
 */
package unnamed

import android.util.Log

import app.nullport.endpoint.service.ScreenBroadcastService

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import java.util.LinkedHashSet
import java.util.Locale

// Polls the share status every ten seconds and stops the service once the share has ended upstream.
public suspend fun ScreenBroadcastService.watchShareStatus(shareId: String) = coroutineScope {
    val authStore = AuthStore(applicationContext)
    val cancelSession = CancelSessionUseCase()

    while (true) {
        // Cancellation also surfaces from delay below; this check stops the loop before another
        // network call.
        if (!isActive) return@coroutineScope

        val session = authStore.session() ?: return@coroutineScope
        val statusJson = cancelSession.shareStatus(session, shareId)

        if (statusJson != null) {
            // The set is rebuilt on each round from these four strings; only an exact match after
            // lowercasing ends the share.
            val endStates = arrayOf("closed", "terminated", "ended", "completed")
            val terminalStatuses = LinkedHashSet<String>(4)
            for (index in 0 until 4) {
                terminalStatuses.add(endStates[index])
            }
            val status = statusJson.optString("share_status")
            // Lowercasing with Locale.ROOT makes "ENDED" or "Closed" match whatever the device
            // locale is.
            val normalized = status.lowercase(Locale.ROOT)

            if (terminalStatuses.contains(normalized)) {
                Log.i("NullPortScreen", "Share terminated upstream; stopping broadcast")
                stopSelf()
                return@coroutineScope
            }
        }

        // Waits ten seconds between polls; a new round starts only after this delay.
        delay(10000L)
    }
}
