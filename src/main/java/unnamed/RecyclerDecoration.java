/*
 * Base decoration whose hooks do nothing; subclasses override onAttached or onDrawOver as needed.
 */
package unnamed;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerDecoration {
    public void onAttached(RecyclerView parent) {
    }

    public void onDrawOver(Canvas canvas, RecyclerView recyclerView) {
    }

}
