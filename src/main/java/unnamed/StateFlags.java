/*
 * Plain mutable holder of three flags and a counter, with no logic of its own.
 */
package unnamed;

public final class StateFlags {
    public boolean isReady;
    public boolean isClosed;
    public boolean isActive;
    public int count;
}
