package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** An item animator that keeps its running removals and additions until ItemAnimatorListener ends them. */
public abstract class RecyclerItemAnimator extends RecyclerView.ItemAnimator {
    public final ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    public final ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();

    public void finishAnimation(RecyclerView.ViewHolder holder) {
        dispatchAnimationFinished(holder);
    }

    /** Reports the end of all animations once none runs any more. */
    public void finishIfDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
