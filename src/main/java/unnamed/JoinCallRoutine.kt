/*
 * Hands a JoinCallBlock for the activity and roster to lifecycleStartedRoutine with STARTED as the
 * minimum state, skipping an already destroyed activity.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import app.nullport.endpoint.ui.CallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun CoroutineScope.joinCallRoutine(
    activity: CallActivity,
    roster: TextRowAdapter
) {
    val block = JoinCallBlock(activity, roster)
    val lifecycle = activity.lifecycle
    // Nothing to repeat once the activity is gone
    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
        // coroutineScope suspends until the routine and all its child coroutines finish.
        coroutineScope {
            lifecycleStartedRoutine(
                lifecycle,
                Lifecycle.State.STARTED,
                block
            )
        }
    }
}
