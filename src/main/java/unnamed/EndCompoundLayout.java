package unnamed;

/** The end icon area of a text field, holding its current end icon delegate. */
public class EndCompoundLayout {
    public Object endIconDelegate;
}
