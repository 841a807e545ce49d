package unnamed;

/** The end icon area of a text field; a holds its current end icon delegate. */
public class Ze {
    public Object a;
}
