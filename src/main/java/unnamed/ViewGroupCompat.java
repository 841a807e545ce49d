/*
 * Static pass-throughs that call the matching ViewGroup methods for transition-group state and
 * nested scroll axes directly, with no API-level check.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class ViewGroupCompat {
    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        return viewGroup.isTransitionGroup();
    }

    public static int getNestedScrollAxes(ViewGroup viewGroup) {
        return viewGroup.getNestedScrollAxes();
    }

    public static void setTransitionGroup(ViewGroup viewGroup, boolean isTransitionGroup) {
        viewGroup.setTransitionGroup(isTransitionGroup);
    }
}
