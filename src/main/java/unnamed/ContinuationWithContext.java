package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** A continuation that keeps its coroutine context in a field. */
public abstract class ContinuationWithContext implements Continuation {
    public CoroutineContext context;

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
