package unnamed;

import java.util.concurrent.Executor;

/** Runs each task on a new thread of its own. */
public final class BackgroundExecutor implements Executor {
    @Override
    public final void execute(Runnable task) {
        new Thread(task).start();
    }
}
