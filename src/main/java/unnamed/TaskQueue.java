package unnamed;

import java.util.ArrayDeque;

/** Tasks waiting on a thread's DispatchLoop, oldest first. */
public final class TaskQueue extends ArrayDeque<Runnable> {
}
