package unnamed;

import android.view.View;

public final class NameUtils {
    /** Gives the view the visibility state (View.VISIBLE, INVISIBLE or GONE). */
    public static void apply(int state, View view) {
        view.setVisibility(state);
    }

    /** Refuses a message no handler takes, naming its payload. */
    public static void rejectMessage(Object payload) {
        throw new IllegalStateException("Unhandled message: " + payload);
    }
}
