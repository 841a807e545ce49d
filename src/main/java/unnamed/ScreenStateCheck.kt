/*
 * Builds a suspend block that creates a coordinator from AuthStore with the application context
 * and, when one exists, returns the result of CancelSessionUseCase for the session; it gives null
 * when no coordinator is created.
 */
package unnamed

import app.nullport.endpoint.service.ScreenBroadcastService
import kotlinx.coroutines.CoroutineScope

fun ScreenBroadcastService.cancelSessionCheck(sessionId: String): suspend CoroutineScope.() -> Boolean? = {
    val coordinator = AuthStore(applicationContext).create()
    if (coordinator == null) {
        null
    } else {
        CancelSessionUseCase().execute(
            coordinator,
            sessionId
        )
    }
}
