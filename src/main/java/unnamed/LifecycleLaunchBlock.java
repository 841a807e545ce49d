/*
 * Suspend block that ties a LifecycleBoundScope to its lifecycle. When run, it registers the owner
 * as an observer of that lifecycle, or cancels the scope's job if the lifecycle state is below
 * INITIALIZED. invoke builds a fresh block with create and runs it to completion at once.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class LifecycleLaunchBlock extends ContinuationImpl implements Function2 {
    public Object scope;
    public final LifecycleBoundScope owner;

    public LifecycleLaunchBlock(LifecycleBoundScope owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // A new instance is created per call so each run gets its own scope. invokeSuspend is
        // called directly, its return value is dropped, and Unit is returned.
        LifecycleLaunchBlock lifecycleLaunchBlock = (LifecycleLaunchBlock) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        lifecycleLaunchBlock.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.ContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        LifecycleLaunchBlock lifecycleLaunchBlock = new LifecycleLaunchBlock(this.owner, continuation);
        lifecycleLaunchBlock.scope = obj;
        return lifecycleLaunchBlock;
    }

    @Override // kotlin.coroutines.jvm.internal.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        RuntimeHelpers.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        LifecycleBoundScope owner = this.owner;
        // Lifecycle.State orders DESTROYED below INITIALIZED, so only a destroyed lifecycle
        // reaches the cancel branch.
        if (owner.lifecycle.getCurrentState().compareTo(Lifecycle.State.INITIALIZED) >= 0) {
            owner.lifecycle.addObserver(owner);
        } else {
            // The lifecycle is not usable yet, so the scope's job is cancelled.
            Job job = coroutineScope.getCoroutineContext().get(Job.Key);
            // A scope without a Job in its context is left as it is.
            if (job != null) {
                job.cancel((CancellationException) null);
            }
        }
        return Unit.INSTANCE;
    }
}
