package unnamed;

/** Ties a job to its parent job; j() gives the parent. */
public final class H5 implements G5 {
    public final Gf parent;

    public H5(Gf parent) {
        this.parent = parent;
    }

    public Gf j() {
        return parent;
    }
}
