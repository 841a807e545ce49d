/*
 * Shows the soft keyboard for a view. A text editor, or a view in edit mode, takes focus itself;
 * any other view defers to whatever already has focus in its window, falling back to the root's
 * content view. The keyboard request is posted to that view's queue and made only when its window
 * has focus.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class FocusRequester extends SlotPool {
    public final View view;

    public FocusRequester(View view) {
        super(6);
        this.view = view;
    }

    @Override
    public void requestFocusIfNeeded() {
        View view = this.view;
        if (view == null) {
            return;
        }
        View findFocus;
        if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
            findFocus = view.getRootView().findFocus();
        } else {
            view.requestFocus();
            findFocus = view;
        }
        if (findFocus == null) {
            findFocus = view.getRootView().findViewById(android.R.id.content);
        }
        if (findFocus != null && findFocus.hasWindowFocus()) {
            View shown = findFocus;
            shown.post(() -> shown.getContext().getSystemService(InputMethodManager.class).showSoftInput(shown, 0));
        }
    }
}
