/*
 * Keeps a dropdown's end icon in step with touch exploration, marking it hidden from or visible to
 * accessibility on each change. Equality and hash follow the owner, so a listener built later for
 * the same owner matches an earlier one in equals- or hash-based lookups.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final EndCompoundLayout owner;

    public TouchExplorationListener(EndCompoundLayout owner) {
        this.owner = owner;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(!(other instanceof TouchExplorationListener)) {
            return false;
        } else {
            TouchExplorationListener o = (TouchExplorationListener)other;
            return this.owner.equals(o.owner);
        }
    }

    @Override
    public final int hashCode() {
        return this.owner.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // endIconDelegate must be a DropdownMenuEndIconDelegate here, or the cast throws
        // ClassCastException.
        DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate) this.owner.endIconDelegate;
        AutoCompleteTextView dropdown = delegate.autoCompleteTextView;
        // Nothing changes when there is no dropdown or it is editable.
        if (dropdown != null && !RuntimeHelpers.isEditable(dropdown)) {
            int importantForAccessibility;
            // With touch exploration on, the end icon is left out of accessibility; otherwise it is in.
            if (enabled) {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
            } else {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
            }

            delegate.endIconView.setImportantForAccessibility(importantForAccessibility);
        }
    }
}
