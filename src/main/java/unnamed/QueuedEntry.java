package unnamed;

import android.view.View;

/** A queued change: the visibility state to give its target's view. */
public class QueuedEntry {
    public int state;
    public Target target;

    public static class Target {
        public View value;
    }
}
