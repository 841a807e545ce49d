package unnamed;

/** Something that takes a new state by number. */
public interface StateHolder {
    void applyState(int state);
}
