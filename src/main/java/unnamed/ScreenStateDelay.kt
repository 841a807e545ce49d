/*
 * Runs the session-cancel block under a 4000 ms limit; on timeout the block is cancelled and its
 * result, like any result, is dropped, since the lambda returns Unit.
 */
package unnamed

import app.nullport.endpoint.service.ScreenBroadcastService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

fun ScreenBroadcastService.cancelSessionWithTimeout(sessionId: String): suspend CoroutineScope.() -> Unit = {
    withTimeoutOrNull(4000L, cancelSessionCheck(sessionId))
}
