/*
 * Runs the block inside a child coroutine scope while holding the mutex, so the lock is released
 * only after the block's children finish.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun <T> mutexWithLockContinuation(mutex: Mutex, block: suspend CoroutineScope.() -> T) {
    mutex.withLock { coroutineScope(block) }
}
