package unnamed;

/** The base DispatcherBase extends; it adds nothing of its own. */
public abstract class DispatcherRoot {
}
