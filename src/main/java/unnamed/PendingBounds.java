package unnamed;

import android.view.View;

/** A view's new bounds, set one corner at a time; ViewProperty applies them once both corners are in. */
public class PendingBounds {
    public final View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int updateCount;
    public int expectedCount;

    public PendingBounds(View view) {
        this.view = view;
    }
}
