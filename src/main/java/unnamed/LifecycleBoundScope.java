package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

/** A coroutine scope that lives as long as its lifecycle, which it observes once LifecycleLaunchBlock runs. */
public abstract class LifecycleBoundScope implements LifecycleObserver {
    public Lifecycle lifecycle;
}
