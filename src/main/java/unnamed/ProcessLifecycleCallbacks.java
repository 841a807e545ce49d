package unnamed;

import android.app.Activity;

import androidx.lifecycle.EmptyActivityLifecycleCallbacks;
import androidx.lifecycle.Lifecycle;

/**
 * Activity lifecycle callbacks that count started activities and emit ON_START
 * when the first activity starts while the owner is paused.
 */
public final class ProcessLifecycleCallbacks extends EmptyActivityLifecycleCallbacks {
   final AppLifecycleOwner owner;

   public ProcessLifecycleCallbacks(AppLifecycleOwner owner) {
      super();
      this.owner = owner;
   }

   @Override
   public void onActivityPostStarted(Activity activity) {
      AppLifecycleOwner owner = this.owner;
      int count = owner.activityCount;
      owner.activityCount = count + 1;

      // Only the first start, 0 -> 1, is checked. ON_START is emitted only if paused was set, and
      // it then clears paused.
      if (count + 1 == 1 && owner.paused) {
         owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
         owner.paused = false;
      }
   }

   @Override
   public void onActivityPostResumed(Activity activity) {
      // Called after the activity's own onResume has run.
      this.owner.activityResumed();
   }
}
