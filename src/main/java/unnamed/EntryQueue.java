package unnamed;

import java.util.ArrayList;

/** Entries waiting to run and entries running; EntryRunnable acts on both lists. */
public class EntryQueue {
    public final ArrayList<QueuedEntry> pending = new ArrayList<>();
    public final ArrayList<QueuedEntry> running = new ArrayList<>();
}
