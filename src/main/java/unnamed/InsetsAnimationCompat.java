/*
 * Adapts a framework WindowInsetsAnimation to InsetsAnimationBase by forwarding the duration,
 * fraction and type-mask calls to the wrapped animation. It also turns AndroidX bounds into
 * framework bounds.
 */
package unnamed;

import android.view.WindowInsetsAnimation;

import androidx.core.view.WindowInsetsAnimationCompat;

/**
 * Implementation of {@link InsetsAnimationBase} that delegates to the framework's
 * {@link WindowInsetsAnimation}.
 */
public final class InsetsAnimationCompat extends InsetsAnimationBase {
   public final WindowInsetsAnimation animation;

   public InsetsAnimationCompat(WindowInsetsAnimation animation) {
      super(0, null, 0L);
      this.animation = animation;
   }

   @Override
   public final long getDurationMillis() {
      return animation.getDurationMillis();
   }

   @Override
   public final float getInterpolatedFraction() {
      return animation.getInterpolatedFraction();
   }

   @Override
   public final void setFraction(float fraction) {
      // This writes straight to the framework animation, so its interpolated fraction, read above,
      // follows from the new value.
      animation.setFraction(fraction);
   }

   @Override
   public final int getTypeMask() {
      return animation.getTypeMask();
   }

   /**
    * Builds framework Bounds from the lower and upper AndroidX bounds, each converted with
    * toPlatformInsets.
    */
   public static WindowInsetsAnimation.Bounds toBounds(WindowInsetsAnimationCompat.BoundsCompat bounds) {
      return new WindowInsetsAnimation.Bounds(
             bounds.getLowerBound().toPlatformInsets(), bounds.getUpperBound().toPlatformInsets());
   }
}
