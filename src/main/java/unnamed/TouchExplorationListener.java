package unnamed;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import java.util.WeakHashMap;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final EndCompoundLayout owner;

    public TouchExplorationListener(EndCompoundLayout owner) {
        this.owner = owner;
    }

    /**
     * Equality follows the owner, so listeners built for one owner match each other when
     * registered or removed.
     */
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
        DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate) this.owner.endIconDelegate;
        AutoCompleteTextView dropdown = delegate.autoCompleteTextView;
        // Nothing changes when there is no dropdown or it is editable.
        if (dropdown != null && !RuntimeHelpers.isEditable(dropdown)) {
            int importantForAccessibility;
            // With touch exploration on, the view gets importantForAccessibility 2 (no). Otherwise
            // it gets 1 (yes).
            if (enabled) {
                importantForAccessibility = 2;
            } else {
                importantForAccessibility = 1;
            }

            WeakHashMap s = ViewTags.tags;
            delegate.endIconView.setImportantForAccessibility(importantForAccessibility);
        }
    }
}
