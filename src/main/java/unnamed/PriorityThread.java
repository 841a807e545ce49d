/*
 * Thread that applies its Android thread priority inside run(), because the one-argument
 * Process.setThreadPriority changes the calling thread, then runs its target.
 */
package unnamed;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(Runnable target, String name, int priority) {
        super(target, name);
        this.priority = priority;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}
