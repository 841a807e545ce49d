package unnamed;

/**
 * Abstract subclass of On with no members of its own.
 */
public abstract class DispatcherBase extends On {
}
