package unnamed;

import android.view.View;

/** Hands view bounds and transition alpha on to the platform View. */
public class ViewUtils {
    public static final ViewUtils instance = new ViewUtils();

    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }
}
