/*
 * Thin static wrappers: one makes a PrecomputedText.Params builder from a TextPaint, the other
 * builds the params, with no settings of their own.
 */
package unnamed;

import android.text.PrecomputedText;
import android.text.TextPaint;

/**
 * Helper class used to build the `PrecomputedText.Params`.
 */
public abstract class PrecomputedTextHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
