/*
 * Decoration that, when attached, checks that the RecyclerView pairs a GridAdapter with a
 * GridLayoutManager and reads the shared grid spacing from GridHost.
 */
package unnamed;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerDecoration {
    public final GridHost owner;

    public GridSpacingDecoration(GridHost owner) {
        this.owner = owner;
        Resolver.resolve(null);
        Resolver.resolve(null);
    }

    @Override
    public final void onAttached(RecyclerView view) {
        // Both checks must pass; with any other adapter or layout manager, onAttached returns
        // without doing anything.
        if (view.getAdapter() instanceof GridAdapter && view.getLayoutManager() instanceof GridLayoutManager) {
            GridAdapter adapter = (GridAdapter) view.getAdapter();
            GridLayoutManager grid = (GridLayoutManager) view.getLayoutManager();
            int spacing = GridHost.gridSpacing;
            throw null;
        }
    }
}
