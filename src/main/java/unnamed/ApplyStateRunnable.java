package unnamed;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class DispatchRunnable2 implements Runnable {
   public final int kind;
   public final Object target;
   public final int value;

   public DispatchRunnable2(Object target, int value, int kind) {
      super();
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      int value = this.value;
      Object target = this.target;
      // Kind 0 expects a StateHolder and any other kind a SideSheetBehavior. A mismatched target
      // makes the cast throw.
      switch (kind) {
         case 0 -> ((StateHolder) target).applyState(value);
         default -> {
            SideSheetBehavior behavior = (SideSheetBehavior) target;
            behavior.setState(value);
         }
      }
   }
}
