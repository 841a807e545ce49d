package unnamed;

/** What a job holds about its parent. */
public interface ParentHandle {
}
