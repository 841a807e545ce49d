package unnamed;

import android.view.WindowInsetsAnimation;

/**
 * Implementation of {@link InsetsAnimationBase} that delegates to the framework's
 * {@link WindowInsetsAnimation}.
 */
public final class InsetsAnimationCompat extends InsetsAnimationBase {
   public final WindowInsetsAnimation animation;

   public InsetsAnimationCompat(WindowInsetsAnimation animation) {
      // The base fields get placeholder values. Every getter and setFraction use the framework
      // animation instead.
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
      animation.setFraction(fraction);
   }

   @Override
   public final int getTypeMask() {
      return animation.getTypeMask();
   }

   /**
    * bounds.lower and bounds.upper must both be InsetsValues, otherwise the casts throw
    * ClassCastException.
    */
   public static WindowInsetsAnimation.Bounds toBounds(TranslationListener bounds) {
      return new WindowInsetsAnimation.Bounds(
             ((InsetsValues) bounds.lower).toPlatform(), ((InsetsValues) bounds.upper).toPlatform());
   }
}
