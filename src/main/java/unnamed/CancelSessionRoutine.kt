/*
 * Asks a coordinator to cancel one session, logging success at info and any thrown Exception at
 * warn under the service's tag instead of rethrowing it.
 */
package unnamed

import android.content.Context
import android.util.Log
import app.nullport.endpoint.service.NullPortShareService

suspend fun cancelSessionRoutine(applicationContext: Context, sessionId: String, service: NullPortShareService) {
    try {
        val authStore = AuthStore(applicationContext)
        // A null coordinator ends the routine without logging.
        val coordinator = authStore.create() ?: return
        val cancelUseCase = CancelSessionUseCase()
        cancelUseCase(coordinator, sessionId)
        Log.i(service.TAG, "Successfully cancelled session $sessionId on coordinator")
    } catch (e: Exception) {
        Log.w(service.TAG, "Failed to cancel session $sessionId on coordinator: ${e.message}")
    }
}
