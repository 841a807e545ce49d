package unnamed;

/**
 * Base of FlatBufferTable's shared instance and of FocusRequester; kind tells the two uses apart.
 * requestFocusIfNeeded does nothing unless a subclass has a view to focus.
 */
public class SlotPool {
    public static SlotPool shared;
    public final int kind;

    public SlotPool() {
        this(0);
    }

    public SlotPool(int kind) {
        this.kind = kind;
    }

    public void requestFocusIfNeeded() {
    }
}
