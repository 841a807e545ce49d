package unnamed;

/**
 * Abstract subclass of DispatcherRoot with no members of its own.
 */
public abstract class DispatcherBase extends DispatcherRoot {
}
