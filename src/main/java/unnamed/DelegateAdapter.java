package unnamed;

import android.os.Bundle;
import android.view.View;

/** The platform delegate that hands accessibility actions on to an AccessibilityDelegateCompat. */
public final class DelegateAdapter extends View.AccessibilityDelegate {
    public final AccessibilityDelegateCompat compat;

    public DelegateAdapter(AccessibilityDelegateCompat compat) {
        this.compat = compat;
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return compat.performAccessibilityAction(host, action, args);
    }
}
