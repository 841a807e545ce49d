package unnamed;

// A point on the remote frame, each coordinate normalised to [0,1].
public final class TouchPoint {
    public final float x;
    public final float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
