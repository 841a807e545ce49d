package unnamed;

/** A named task; getDelayMillis runs it once and returns the delay before its next run, -1 for none. */
public abstract class TaskEntry {
    public final String name;
    public final boolean cancelable;

    public TaskEntry(String name, boolean cancelable) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public abstract long getDelayMillis();
}
