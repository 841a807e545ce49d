package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

/** Runs block each time the lifecycle reaches minState, cancelling it when it drops below, until DESTROYED (androidx repeatOnLifecycle). */
class RepeatOnLifecycleBlock(
    private val lifecycle: Lifecycle,
    private val minState: Lifecycle.State,
    scope: CoroutineScope,
    private val block: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = lifecycle.repeatOnLifecycle(minState, block)
}
