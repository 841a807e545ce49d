package unnamed;

import android.view.Window;

/**
 * Helper class used to set the `decorFitsSystemWindows` property.
 */
public abstract class WindowInsetsHelper {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        // Window.setDecorFitsSystemWindows needs API level 30, so callers must gate on the SDK
        // version.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
