/*
 * Holds an insets animation's fixed settings and its raw progress. setFraction stores the
 * progress, and getInterpolatedFraction maps it through the interpolator.
 */
package unnamed;

import android.view.animation.Interpolator;

/** An insets animation: the insets types it moves, its interpolator, duration and progress. */
public class InsetsAnimationBase {
    public final int typeMask;
    public final Interpolator interpolator;
    public final long durationMillis;
    public float fraction;

    public InsetsAnimationBase(int typeMask, Interpolator interpolator, long durationMillis) {
        this.typeMask = typeMask;
        this.interpolator = interpolator;
        this.durationMillis = durationMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public float getInterpolatedFraction() {
        // Without an interpolator progress stays linear, so a fraction of 0.5 returns 0.5.
        return interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public int getTypeMask() {
        return typeMask;
    }
}
