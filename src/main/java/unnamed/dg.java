package unnamed;

/** A listener bound to an owner; kind tells which of the owner's events it gets. All events do nothing here. */
public abstract class dg {
    public final int kind;

    public dg(D2 owner, int kind) {
        this.kind = kind;
    }

    public void l(int position) {
    }

    public void j(int position) {
    }

    public void onValueChanged(int index, float value) {
    }
}
