package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

// Holder for an accessibility collection item; the constructor argument is not kept.
public final class CollectionItemHolder {
   /**
    * Never set here, so it stays null until it is assigned from outside.
    */
   public Object item;

   public CollectionItemHolder(AccessibilityNodeInfo.CollectionItemInfo info) {
   }
}
