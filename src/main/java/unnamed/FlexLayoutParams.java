/*
 * RecyclerView layout params that add a per-child span index and span size.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class FlexLayoutParams extends RecyclerView.LayoutParams {

    public int spanIndex ;
    public int spanSize;

    public FlexLayoutParams(int i, int i2) {
        super(i, i2);
        // -1 marks the span index as not yet assigned; the other constructors leave both fields at
        // Java's default of 0.
        this.spanIndex = -1;
        this.spanSize = 0;
    }

    public FlexLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public FlexLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public FlexLayoutParams(ViewGroup.MarginLayoutParams source) {
        super(source);
    }


}
