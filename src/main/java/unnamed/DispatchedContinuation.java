/*
 * Wraps a coroutine continuation so that resuming it goes through a dispatcher. When dispatch is
 * needed, resumeWith stores the result in state and hands this task to the dispatcher. Otherwise
 * it either queues this task on the current thread's loop, or resumes the wrapped continuation in
 * place and drains that loop's queue. takeState hands the stored result over once and resets it.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CompletedWithCancellation;
import kotlinx.coroutines.CoroutineDispatcher;

public final class DispatchedContinuation extends DispatchedTaskBase implements CoroutineStackFrame, Continuation {
    public static final AtomicReferenceFieldUpdater reusableContinuationUpdater = AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusableCancellableContinuation$volatile");
    private volatile Object _reusableCancellableContinuation$volatile;
    public final CoroutineDispatcher dispatcher;
    public final Continuation continuation;
    /**
     * Holds UNDEFINED except between resumeWith storing a result, for dispatch or queuing, and
     * takeState reading it.
     */
    public Object state;
    /**
     * Result of folding the context from 0, computed once at construction and passed to
     * updateThreadContext on every in-place resume.
     */
    public final Object countOrElement;

    public DispatchedContinuation(CoroutineDispatcher coroutineDispatcher, ContinuationWithContext continuationWithContext) {
        super(-1);
        this.dispatcher = coroutineDispatcher;
        this.continuation = continuationWithContext;
        this.state = CoroutineSupport.UNDEFINED;
        CoroutineContext context = continuationWithContext.context;
        RuntimeHelpers.checkNotNull(context);
        Object count = context.fold(0, ContextFolds.COUNT_ELEMENTS);
        RuntimeHelpers.checkNotNull(count);
        this.countOrElement = count;
    }

    @Override
    public final void cancelCompletedResult(Object obj, CancellationException e) {
        // Only results that carry a cancellation handler react, and that handler receives the
        // cancellation exception; any other result is ignored.
        if (obj instanceof CompletedWithCancellation) {
            ((CompletedWithCancellation) obj).onCancellation.invoke(e);
        }
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        Continuation continuation = this.continuation;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public final Continuation getDelegate() {
        return this;
    }

    @Override
    public final void resumeWith(Object result) {
        Continuation continuation = this.continuation;
        CoroutineContext context = continuation.getContext();
        // A failed result becomes CompletedExceptionally, so the stored state tells a failure
        // apart from a plain value; the in-place path below passes the original result instead.
        Throwable exception = ResultSupport.exceptionOrNull(result);
        Object newState;
        if (exception == null) {
            newState = result;
        } else {
            newState = new CompletedExceptionally(exception, false);
        }
        CoroutineDispatcher dispatcher = this.dispatcher;
        // Dispatch mode 0 is set together with the stored state before this task is handed over,
        // so the dispatched run finds both.
        if (dispatcher.isDispatchNeeded(context)) {
            this.state = newState;
            resumeMode = 0;
            dispatcher.dispatch(context, this);
        } else {
            DispatchLoop loop = DispatchLoops.current();
            // A loop that is already running queues the task instead of resuming in place.
            if (loop.useCount >= 4294967296L) {
                this.state = newState;
                resumeMode = 0;
                ArrayDeque<Runnable> queue = loop.unconfinedQueue;
                if (queue == null) {
                    queue = new ArrayDeque<>();
                    loop.unconfinedQueue = queue;
                }
                queue.addLast(this);
            } else {
                // The use count is raised before the resume and lowered on every exit path,
                // including the one where the fatal handler itself throws.
                loop.incrementUseCount(true);
                try {
                    CoroutineContext context1 = continuation.getContext();
                    // The thread context is switched to this continuation's context for the resume
                    // and restored in finally, even if the resume throws.
                    Object oldValue = RuntimeHelpers.updateThreadContext(context1, countOrElement);
                    try {
                        continuation.resumeWith(result);
                    } finally {
                        RuntimeHelpers.restoreThreadContext(context1, oldValue);
                    }
                    // Tasks queued while resuming run here one after another until
                    // processUnconfinedEvent reports that none are left.
                    while (loop.processUnconfinedEvent()) {
                    }
                } catch (Throwable e1) {
                    // Any throwable from the resume or the drain goes to handleFatalException with
                    // a null second argument instead of propagating.
                    try {
                        handleFatalException(e1, null);
                    } catch (Throwable e2) {
                        loop.decrementUseCount();
                        throw e2;
                    }
                }
                loop.decrementUseCount();
            }
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return this.continuation.getContext();
    }

    @Override
    public final Object takeState() {
        Object obj = this.state;
        // Resetting to UNDEFINED means a second take returns UNDEFINED rather than the same result
        // again.
        this.state = CoroutineSupport.UNDEFINED;
        return obj;
    }

    @Override
    public final String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + CoroutineSupport.toDebugString(this.continuation) + ']';
    }
}
