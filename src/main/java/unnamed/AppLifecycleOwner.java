package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/** The lifecycle of the whole process, driven by ProcessLifecycleCallbacks from its activities. */
public final class AppLifecycleOwner implements LifecycleOwner {
    public int activityCount;
    public int resumedCount;
    public boolean paused = true;
    public boolean resumePending = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    /** Called once an activity has resumed: the first resume moves the process to RESUMED. */
    public void activityResumed() {
        if (++resumedCount == 1 && resumePending) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            resumePending = false;
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
