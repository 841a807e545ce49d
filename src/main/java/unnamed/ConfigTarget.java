package unnamed;

/** What ConfigChangeListener hands each configuration event on to. */
public interface ConfigTarget {
    boolean isAttached();

    void applyConfiguration(boolean recursive);

    void handleLowMemory(boolean recursive);

    void applyMode(boolean mode, boolean recursive);

    void applyBounds(boolean mode, boolean recursive);
}
