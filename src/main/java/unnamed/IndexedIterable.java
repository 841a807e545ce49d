/*
 * Each iterator() call builds a new MultiSourceIterator and hands it this object, so iterations
 * never share position.
 */
package unnamed;

import java.util.Iterator;

/** The items of a collection from startIndex on. */
public final class IndexedIterable implements Iterable {
    public final Iterable items;
    public final int startIndex;

    public IndexedIterable(Iterable items, int startIndex) {
        this.items = items;
        this.startIndex = startIndex;
    }

    @Override
    public Iterator iterator() {
        return new MultiSourceIterator(this);
    }
}
