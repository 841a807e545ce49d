/*
 * Each new thread is a PriorityThread given the task plus the $name and $priority fields, which no
 * constructor sets.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public String $name;
    public int $priority;

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        return new PriorityThread(r, this.$name, this.$priority);
    }
}
