package unnamed;

import java.util.ArrayDeque;

/**
 * A thread's loop for tasks resumed in place: their queue, oldest first, and how many users it
 * has (unconfined users counted in the upper 32 bits).
 */
public final class DispatchLoop {
    public long useCount;
    public ArrayDeque<Runnable> unconfinedQueue;

    public void incrementUseCount(boolean unconfined) {
        useCount += unconfined ? 1L << 32 : 1L;
    }

    public void decrementUseCount() {
        useCount -= 1L << 32;
    }

    /** Runs the oldest queued task; false when none is queued. */
    public boolean processUnconfinedEvent() {
        Runnable task = unconfinedQueue == null ? null : unconfinedQueue.pollFirst();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }
}
