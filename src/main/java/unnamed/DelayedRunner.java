/*
 * Runs one action on the main thread 4000 ms after schedule is called, ignoring further schedule
 * calls while one is pending; the DispatchRunnable of kind 6 clears the flag and pending before it
 * invokes the action.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class DelayedRunner {
    public final Handler handler;
    public final long delayMillis;
    public final AtomicBoolean scheduled;
    public DispatchRunnable pending;

    public DelayedRunner() {
        this.handler = new Handler(Looper.getMainLooper());
        this.delayMillis = 4000L;
        this.scheduled = new AtomicBoolean(false);
    }

    public final void schedule(Function0<?> runnable) {
        // compareAndSet lets one caller claim the slot at a time, even across threads.
        if(!this.scheduled.compareAndSet(false, true)) {
            return;
        } else {
            DispatchRunnable task = new DispatchRunnable(6, this, runnable);
            this.pending = task;
            this.handler.postDelayed(task, this.delayMillis);
            return;
        }
    }
}
