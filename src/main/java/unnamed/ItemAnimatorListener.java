/*
 * Animator listener for one item animation run by RecyclerItemAnimator. It covers two cases,
 * chosen by which constructor is used. On end, both cases detach this listener from the view
 * animator, report the holder finished, remove it from a pending set and let the animator check
 * whether all work is done. Mode 0 also restores full alpha and uses removeAnimations. Mode 1 uses
 * addAnimations and resets alpha on cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

public final class ItemAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    public final RecyclerItemAnimator itemAnimator;
    public final ViewHolder holder;
    public final ViewPropertyAnimator viewAnimator;
    public final View itemView;


    /**
     * Parameter order selects the mode: animator before view gives mode 0.
     */
    public ItemAnimatorListener(RecyclerItemAnimator itemAnimator, ViewHolder holder, ViewPropertyAnimator viewAnimator, View itemView) {
        this.mode = 0;
        this.itemAnimator = itemAnimator;
        this.holder = holder;
        this.viewAnimator = viewAnimator;
        this.itemView = itemView;
    }

    /**
     * View before animator gives mode 1.
     */
    public ItemAnimatorListener(RecyclerItemAnimator itemAnimator, ViewHolder holder, View itemView,ViewPropertyAnimator viewAnimator) {
        this.mode = 1;
        this.itemAnimator = itemAnimator;
        this.holder = holder;
        this.itemView = itemView;
        this.viewAnimator = viewAnimator;
    }

    public void onAnimationStart(Animator animator) {
        switch (this.mode) {
            case 0:
                this.itemAnimator.getClass();
                return;
            default:
                this.itemAnimator.getClass();
                return;
        }
    }

    public void onAnimationCancel(Animator animator) {
        switch (this.mode) {
            case 1:
                // A cancelled mode-1 animation snaps alpha back to 1 at once; the cleanup still
                // happens in onAnimationEnd, which the framework calls after a cancel.
                this.itemView.setAlpha(1.0f);
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    public void onAnimationEnd(Animator animator) {
        int i = this.mode;
        ViewHolder holder = this.holder;
        RecyclerItemAnimator itemAnimator = this.itemAnimator;
        ViewPropertyAnimator viewAnimator = this.viewAnimator;
        switch (i) {
            case 0:
                // Clearing the listener first keeps this instance from receiving callbacks when
                // the same view animator is reused for a later animation.
                viewAnimator.setListener(null);
                this.itemView.setAlpha(1.0f);
                itemAnimator.finishAnimation(holder);
                // The holder is removed before finishIfDone, so it no longer counts as running
                // when completion is checked.
                itemAnimator.removeAnimations.remove(holder);
                itemAnimator.finishIfDone();
                return;
            default:
                viewAnimator.setListener(null);
                itemAnimator.finishAnimation(holder);
                itemAnimator.addAnimations.remove(holder);
                itemAnimator.finishIfDone();
                return;
        }
    }
}
