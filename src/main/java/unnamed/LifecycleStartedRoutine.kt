package unnamed

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until RepeatOnLifecycleBlock returns; this scope is handed to it along with lifecycle,
 * minState and block.
 */
suspend fun CoroutineScope.lifecycleStartedRoutine(
    lifecycle: Lifecycle,
    minState: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit,
) {
    // Lifecycle observers have to be handled on the main thread
    withContext(
        Dispatchers.Main.immediate,
        RepeatOnLifecycleBlock(lifecycle, minState, this, block)
    )
}
