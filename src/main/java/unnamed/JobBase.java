package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A job that records its parent; PARENT_HANDLE reads that record. handlesException() tells whether
 * the job handles exceptions.
 */
public abstract class JobBase implements ParentJob {
    public static final AtomicReferenceFieldUpdater<JobBase, ParentHandle> PARENT_HANDLE =
            AtomicReferenceFieldUpdater.newUpdater(JobBase.class, ParentHandle.class, "parentHandle");
    private volatile ParentHandle parentHandle;
    public final boolean active;

    public JobBase(boolean active) {
        this.active = active;
    }

    /** Makes parent this job's parent, when it is a job of this kind. */
    public final void initParentJob(ParentJob parent) {
        if (parent instanceof JobBase) {
            PARENT_HANDLE.set(this, new ParentLink((JobBase) parent));
        }
    }

    public boolean handlesException() {
        return false;
    }

    public boolean onCancelComplete() {
        return false;
    }
}
