package unnamed;

/** The calendar view GridSpacingDecoration draws for; gridSpacing is the gap between its cells. */
public class GridHost {
    public static int gridSpacing;
}
