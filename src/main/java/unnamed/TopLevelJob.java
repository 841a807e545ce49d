package unnamed;

public class TopLevelJob extends Gf {
    public final boolean isTopLevel;

    /**
     * isTopLevel ends true only when some ancestor, reached through the H5 state chain from the
     * parent, returns true from x(). If the chain ends first, it is false.
     */
    public TopLevelJob(xf parent) {
        super(true);
        F(parent);
        boolean isTopLevel = true;
        G5 currentState = (G5)f.get(this);
        H5 job = currentState instanceof H5 ? (H5)currentState : null;
        if(job != null) {
            Gf currentJob = job.j();
            // Walk up the parent chain until an ancestor reports true from x()
            while(true) {
                if(currentJob.x()) {
                    this.isTopLevel = isTopLevel;
                    return;
                }
                currentState = (G5)f.get(currentJob);
                job = currentState instanceof H5 ? (H5)currentState : null;
                if(job == null) {
                    break;
                }
                currentJob = job.j();
            }
        }
        isTopLevel = false;
        this.isTopLevel = isTopLevel;
    }

    @Override
    public final boolean x() {
        return this.isTopLevel;
    }

    @Override
    public final boolean y() {
        return true;
    }
}
