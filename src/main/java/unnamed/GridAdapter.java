package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** The adapter of a grid of years that GridSpacingDecoration decorates. */
public abstract class GridAdapter extends RecyclerView.Adapter {
}
