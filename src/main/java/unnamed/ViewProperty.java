/*
 * Property whose kind selects what it reads and writes. Kinds 0 and 1 feed corner points into a
 * PendingBounds, and kinds 2 to 4 move the corners of a View directly. Kind 5 is transition alpha,
 * 6 the clip bounds, 7 and 8 layout width and height, 9 start padding, and higher values end
 * padding. get returns null for the point kinds, so those are only written, and set routes each
 * kind to the helper for its group.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

public final class ViewProperty extends Property {
    /**
     * Compared by exact value; any kind not listed in a switch falls to its default branch, so in
     * readValue and applyFloat every value above 9 means end padding.
     */
    public final int kind;

    public ViewProperty(Class cls, String name, int kind) {
        super(cls, name);
        this.kind = kind;
    }

    public final Float readValue(View view) {
        switch (this.kind) {
            case 5:
                return ViewUtils.instance.getTransitionAlpha(view);
            case 7:
                // Layout params are read as they stand, so the special negative size constants
                // come back as negative floats.
                return (float) view.getLayoutParams().width;
            case 8:
                return (float) view.getLayoutParams().height;
            case 9: {
                return (float) view.getPaddingStart();
            }
            default: {
                return (float) view.getPaddingEnd();
            }
        }
    }

    public final void writePoint(PendingBounds pendingBounds, PointF value) {
        switch (this.kind) {
            case 0: {
                pendingBounds.getClass();
                // Coordinates are rounded half up: 10.5 becomes 11 and 10.4 becomes 10.
                pendingBounds.left = Math.round(value.x);
                int round = pendingBounds.top = Math.round(value.y);
                // Bounds are applied once both corners have been updated the same number of times.
                if (++pendingBounds.updateCount == pendingBounds.expectedCount) {
                    ViewUtils.setLeftTopRightBottom(pendingBounds.view, pendingBounds.left, round, pendingBounds.right, pendingBounds.bottom);
                    // Both counters return to zero, so the next pair of corner updates starts a
                    // new round.
                    pendingBounds.updateCount = 0;
                    pendingBounds.expectedCount = 0;
                }
                return;
            }
            default: {
                pendingBounds.getClass();
                pendingBounds.right = Math.round(value.x);
                int round2 = pendingBounds.bottom = Math.round(value.y);
                // The bottom-right side counts in expectedCount, and whichever corner arrives
                // second makes the counts equal and applies all four edges. For example, top-left
                // first gives counts 1 and 0, with no apply; bottom-right then gives 1 and 1, and
                // the bounds are set.
                int i4 = ++pendingBounds.expectedCount;
                if (pendingBounds.updateCount == i4) {
                    ViewUtils.setLeftTopRightBottom(pendingBounds.view, pendingBounds.left, pendingBounds.top, pendingBounds.right, round2);
                    pendingBounds.updateCount = 0;
                    pendingBounds.expectedCount = 0;
                }
                return;
            }
        }
    }

    public final void applyPoint(View view, PointF value) {
        switch (this.kind) {
            case 2:
                // Only the bottom-right corner moves; left and top stay where the view has them,
                // so the size changes.
                ViewUtils.setLeftTopRightBottom(view, view.getLeft(), view.getTop(), Math.round(value.x), Math.round(value.y));
                return;
            case 3:
                // Only the top-left corner moves; right and bottom stay, so the size changes.
                ViewUtils.setLeftTopRightBottom(view, Math.round(value.x), Math.round(value.y), view.getRight(), view.getBottom());
                return;
            default: {
                // Moves the view to the point while keeping its size: with a width of 100 and a
                // point of (20, 30), the right edge becomes 120.
                int round3 = Math.round(value.x);
                int round4 = Math.round(value.y);
                ViewUtils.setLeftTopRightBottom(view, round3, round4, view.getWidth() + round3, view.getHeight() + round4);
                return;
            }
        }
    }

    public final void applyFloat(View view, Float value) {
        switch (this.kind) {
            case 5: {
                float floatValue = value;
                ViewUtils.instance.setTransitionAlpha(view, floatValue);
                return;
            }
            case 7:
                // intValue truncates, so 12.9 becomes 12. requestLayout is needed because changing
                // the params fields alone does not lay the view out again.
                view.getLayoutParams().width = value.intValue();
                view.requestLayout();
                return;
            case 8:
                view.getLayoutParams().height = value.intValue();
                view.requestLayout();
                return;
            case 9: {
                int intValue = value.intValue();
                int paddingTop = view.getPaddingTop();
                // Uses relative padding and replaces only the start value, keeping top, end and
                // bottom.
                view.setPaddingRelative(intValue, paddingTop, view.getPaddingEnd(), view.getPaddingBottom());
                return;
            }
            default: {
                // Replaces only the end padding, keeping start, top and bottom.
                view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), value.intValue(),
                        view.getPaddingBottom());
                return;
            }
        }
    }

    @Override // android.util.Property
    public final Object get(Object obj) {
        switch (this.kind) {
            case 0:
                // Point kinds return null; they are only written through set.
                return null;
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return null;
            case 4:
                return null;
            case 6:
                // Kind 6 returns the view's clip bounds Rect, and set passes a Rect back to
                // setClipBounds.
                return ((View) obj).getClipBounds();
            default:
                // Float kinds, and any kind not listed above, are read through readValue.
                return readValue((View) obj);
        }
    }

    @Override // android.util.Property
    public final void set(Object obj, Object value) {
        switch (this.kind) {
            case 0:
                writePoint((PendingBounds) obj, (PointF) value);
                return;
            case 1:
                writePoint((PendingBounds) obj, (PointF) value);
                return;
            case 2:
                applyPoint((View) obj, (PointF) value);
                return;
            case 3:
                applyPoint((View) obj, (PointF) value);
                return;
            case 4:
                applyPoint((View) obj, (PointF) value);
                return;
            case 6:
                ((View) obj).setClipBounds((Rect) value);
                return;
            default:
                applyFloat((View) obj, (Float) value);
                return;
        }
    }
}
