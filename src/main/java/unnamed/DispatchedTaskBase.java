/*
 * run() takes the stored state and turns a CompletedExceptionally into a failure result. It then
 * resumes the continuation inside the DispatchedContinuation delegate. Anything thrown while
 * resuming goes to handleFatalException, which wraps it and hands it to the context's exception
 * handler. Subclasses supply the delegate, the state and the cancel handling.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

/** A resumption run later by a dispatcher: run() resumes the wrapped continuation with the stored state. */
public abstract class DispatchedTaskBase implements Runnable {
    public int resumeMode;

    public DispatchedTaskBase(int resumeMode) {
        this.resumeMode = resumeMode;
    }

    public abstract void cancelCompletedResult(Object state, CancellationException cause);

    public abstract Continuation getDelegate();

    public abstract Object takeState();

    @Override
    public final void run() {
        // getDelegate() must return a DispatchedContinuation, or this cast throws before the state
        // is taken.
        Continuation continuation = ((DispatchedContinuation) getDelegate()).continuation;
        Object state = takeState();
        try {
            continuation.resumeWith(state instanceof CompletedExceptionally
                    ? ResultKt.createFailure(((CompletedExceptionally) state).cause) : state);
        } catch (Throwable e) {
            handleFatalException(e, null);
        }
    }

    /** Reports a failure of the resume machinery itself to the coroutine's exception handler. */
    public void handleFatalException(Throwable exception, Throwable finallyException) {
        // The first non-null of the two becomes the cause. run() passes (e, null), so e is the
        // cause.
        Throwable cause = exception != null ? exception : finallyException;
        CoroutineExceptionHandlerKt.handleCoroutineException(getDelegate().getContext(),
                new IllegalStateException("Fatal exception in coroutines machinery for " + this, cause));
    }
}
