package unnamed;

/**
 * Forwards l and j positions to D2's static d and e for the owner.
 */
public class DelegatingListener extends dg {
    public final D2 owner;

    public DelegatingListener(D2 owner) {
        super(owner, 6);
        this.owner = owner;
    }

    @Override
    public final void l(int position) {
        D2.d(this.owner, position);
    }

    @Override
    public final void j(int position) {
        D2.e(this.owner, position);
    }
}
