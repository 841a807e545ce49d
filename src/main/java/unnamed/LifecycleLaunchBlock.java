package unnamed;

/**
 * Coroutine block that ties owner to its lifecycle once the block runs.
 */
public final class LifecycleLaunchBlock extends ContinuationImpl implements TwoArgFunction {
    public Object scope;
    public final LifecycleBoundScope owner;

    public LifecycleLaunchBlock(LifecycleBoundScope owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override // unnamed.TwoArgFunction
    public final Object invoke(Object obj, Object obj2) {
        // Each call makes a new block bound to the given scope, so the scope field is never shared
        // between launches.
        LifecycleLaunchBlock lifecycleLaunchBlock = (LifecycleLaunchBlock) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        lifecycleLaunchBlock.invokeSuspend(unit);
        return unit;
    }

    @Override // unnamed.ContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        LifecycleLaunchBlock lifecycleLaunchBlock = new LifecycleLaunchBlock(this.owner, continuation);
        lifecycleLaunchBlock.scope = obj;
        return lifecycleLaunchBlock;
    }

    @Override // unnamed.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        RuntimeHelpers.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        LifecycleBoundScope owner = this.owner;
        // The owner is registered as an observer only when the lifecycle state is at or past
        // INITIALIZED.
        if (((TrackedLifecycle) owner.lifecycle).currentState.compareTo(LifecycleState.INITIALIZED) >= 0) {
            owner.lifecycle.addObserver(owner);
        } else {
            // The lifecycle is not usable yet, so the scope's job is cancelled.
            CancellableJob job = (CancellableJob) coroutineScope.getCoroutineContext().get(ContextKeys.JOB);
            if (job != null) {
                BaseJob baseJob = (BaseJob) job;
                baseJob.cancelWith(new JobCancelledException(baseJob.cancellationMessage(), null, baseJob));
            }
        }
        return Unit.INSTANCE;
    }
}
