/*
 * Builds a matrix that maps points in a view's local coordinates into the coordinates of an
 * ancestor parent. It recurses up the chain first, then prepends each level's position, parent
 * scroll and own transform.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

public abstract class ViewMatrixUtils {
	public static final ThreadLocal matrixCache = new ThreadLocal();
	public static final ThreadLocal pointCache = new ThreadLocal();

	public static void applyParentOffsets(ViewParent parent, View view, Matrix outMatrix) {
		ViewParent p = view.getParent();

		if (p instanceof View && p != parent) {
			View pview = (View) p;

			// Ancestors are applied first, so the later pre-operations act on points before the
			// outer ones: each point is mapped from the child outward.
			applyParentOffsets(parent, pview, outMatrix);

			// The parent's scroll is subtracted because its children are drawn shifted by that
			// scroll.
			outMatrix.preTranslate(-pview.getScrollX(), -pview.getScrollY());
		}

		outMatrix.preTranslate(view.getLeft(), view.getTop());

		Matrix m = view.getMatrix();

		if (!m.isIdentity())
			outMatrix.preConcat(m);
	}
}
