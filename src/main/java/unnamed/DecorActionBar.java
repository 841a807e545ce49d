package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;

/** The action bar state an ActionModeWrapper works on: its current mode, context view and overlay. */
public class DecorActionBar {
    public Context context;
    public ActionModeWrapper actionMode;
    public boolean deferModeDestroy;
    public ActionMode deferredDestroyMode;
    public ActionMode.Callback deferredDestroyCallback;
    public ActionBarContextView contextView;
    public ActionBarOverlayLayout overlayLayout;
    public boolean hideOnContentScroll;

    /** Shows the context view while an action mode is on, and hides it after. */
    public void animateToMode(boolean toActionMode) {
        contextView.animateToVisibility(toActionMode ? View.VISIBLE : View.GONE);
    }
}
