package unnamed;

/** A job: a unit of work that may be the parent of other jobs. */
public interface ParentJob {
}
