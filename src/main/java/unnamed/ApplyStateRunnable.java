/*
 * Defers a state change so it can be posted and run later, with the kind deciding which receiver
 * gets the value.
 */
package unnamed;

import com.google.android.material.sidesheet.SideSheetBehavior;

/** Applies a state later: through StateHolder.applyState (kind 0) or SideSheetBehavior.setState. */
public final class ApplyStateRunnable implements Runnable {
   public final int kind;
   public final Object target;
   public final int value;

   public ApplyStateRunnable(Object target, int value, int kind) {
      super();
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      // Kind 0 casts the target to StateHolder and any other kind casts it to SideSheetBehavior,
      // so a target that does not match its kind throws ClassCastException when run.
      switch (kind) {
         case 0 -> ((StateHolder) target).applyState(value);
         default -> {
            SideSheetBehavior behavior = (SideSheetBehavior) target;
            behavior.setState(value);
         }
      }
   }
}
