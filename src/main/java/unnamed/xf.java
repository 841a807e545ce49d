package unnamed;

/** A job: a unit of work that may have a parent job. */
public interface xf {
}
