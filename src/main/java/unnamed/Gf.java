package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A job that records its parent; f reads that record. x() tells whether the job handles exceptions. */
public abstract class Gf implements xf {
    public static final AtomicReferenceFieldUpdater f = AtomicReferenceFieldUpdater.newUpdater(Gf.class, Object.class, "parentHandle");
    private volatile Object parentHandle;
    public final boolean active;

    public Gf(boolean active) {
        this.active = active;
    }

    /** Makes parent this job's parent, when it is a job of this kind. */
    public final void F(xf parent) {
        if (parent instanceof Gf) {
            f.set(this, new H5((Gf) parent));
        }
    }

    public boolean x() {
        return false;
    }

    public boolean y() {
        return false;
    }
}
