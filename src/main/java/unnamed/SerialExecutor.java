/*
 * Runs submitted tasks one at a time on a delegate executor. execute queues each task wrapped in a
 * DispatchRunnable and starts one only when none is active; scheduleNext moves the next queued
 * task into active and hands it to the delegate, leaving active null once the queue is empty.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    public Runnable active;
    public final Object lock = new Object();
    public final Executor executor;
    public final ArrayDeque tasks = new ArrayDeque();

    public SerialExecutor(Executor taskExecutor) {
        this.executor = taskExecutor;
    }

    public final void scheduleNext() {
        synchronized (this.lock) {
            Runnable runnable = (Runnable) this.tasks.poll();
            this.active = runnable;
            if (runnable != null) {
                this.executor.execute(runnable);
            }
        }
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable r) {
        synchronized (this.lock) {
            this.tasks.add(new DispatchRunnable(0, this, r));
            if (this.active == null) {
                // The lock is reentrant, so calling scheduleNext while holding it here is allowed.
                scheduleNext();
            }
        }
    }
}
