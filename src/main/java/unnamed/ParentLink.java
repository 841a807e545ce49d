package unnamed;

/** Ties a job to its parent job. */
public final class ParentLink implements ParentHandle {
    public final JobBase parent;

    public ParentLink(JobBase parent) {
        this.parent = parent;
    }
}
