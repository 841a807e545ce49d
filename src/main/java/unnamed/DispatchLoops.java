/*
 * Gives each thread its own DispatchLoop, created on the thread's first call.
 */
package unnamed;

public final class DispatchLoops {
    private static final ThreadLocal<DispatchLoop> loops = ThreadLocal.withInitial(DispatchLoop::new);

    /** The calling thread's loop. */
    public static DispatchLoop current() {
        return loops.get();
    }
}
