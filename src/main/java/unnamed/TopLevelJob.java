package unnamed;

public class TopLevelJob extends JobBase {
    public final boolean isTopLevel;

    /**
     * isTopLevel ends true only when some ancestor, reached through the ParentLink chain from the
     * parent, returns true from handlesException(). If the chain ends first, it is false.
     */
    public TopLevelJob(ParentJob parent) {
        super(true);
        initParentJob(parent);
        boolean isTopLevel = true;
        ParentHandle currentState = PARENT_HANDLE.get(this);
        ParentLink job = currentState instanceof ParentLink ? (ParentLink)currentState : null;
        if(job != null) {
            JobBase currentJob = job.parent;
            // Walk up the parent chain until an ancestor reports true from handlesException()
            while(true) {
                if(currentJob.handlesException()) {
                    this.isTopLevel = isTopLevel;
                    return;
                }
                currentState = PARENT_HANDLE.get(currentJob);
                job = currentState instanceof ParentLink ? (ParentLink)currentState : null;
                if(job == null) {
                    break;
                }
                currentJob = job.parent;
            }
        }
        isTopLevel = false;
        this.isTopLevel = isTopLevel;
    }

    @Override
    public final boolean handlesException() {
        return this.isTopLevel;
    }

    @Override
    public final boolean onCancelComplete() {
        return true;
    }
}
