/*
 * A single Iterator class over four sources, chosen by kind: 0 a ViewGroup's children, 1 an
 * IndexedList, 2 an Object array, and any other value a wrapped Iterator. For the first three,
 * index is the next position to read. For the wrapped iterator it counts leading items still to
 * skip, spent lazily by whichever of hasNext or next runs first. Only the ViewGroup kind supports
 * remove.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MultiSourceIterator implements Iterator {
    public final int kind;
    public int index;
    public final Object source;

    /**
     * source must match kind, since hasNext and next cast it without checking.
     */
    public MultiSourceIterator(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    public MultiSourceIterator(Object[] array) {
        this.kind = 2;
        RuntimeHelpers.checkNotNullParameter(array, "array");
        this.source = array;
    }

    /**
     * With startIndex 2 over a, b, c, the first next drops a and b and returns c; if there are
     * fewer items, the skip stops early and hasNext returns false.
     */
    public MultiSourceIterator(IndexedIterable iterable) {
        this.kind = 3;
        this.source = iterable.items.iterator();
        this.index = iterable.startIndex;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int kind = this.kind;
        Object obj = this.source;
        switch (kind) {
            case 0:
                return this.index < ((ViewGroup) obj).getChildCount();
            case 1:
                return this.index < ((IndexedList) obj).size();
            case 2:
                return this.index < ((Object[]) obj).length;
            default:
                while (this.index > 0) {
                    Iterator iterator = (Iterator) obj;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    iterator.next();
                    this.index--;
                }
                return ((Iterator) obj).hasNext();
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        int kind = this.kind;
        Object obj = this.source;
        switch (kind) {
            case 0:
                View childAt = ((ViewGroup) obj).getChildAt(this.index);
                this.index++;
                if (childAt != null) {
                    return childAt;
                }
                // getChildAt returns null past the last child, which becomes
                // IndexOutOfBoundsException, with index already advanced.
                throw new IndexOutOfBoundsException();
            case 1:
                if (this.index >= ((IndexedList) obj).size()) {
                    throw new NoSuchElementException();
                }
                int i = this.index;
                this.index = i + 1;
                return ((IndexedList) obj).get(i);
            case 2:
                try {
                    // index++ is evaluated before the array bounds check, so on failure the catch
                    // steps it back and the iterator keeps its position.
                    Object obj2 = ((Object[]) obj)[this.index++];
                    return obj2;
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            default:
                while (this.index > 0) {
                    Iterator iterator = (Iterator) obj;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    iterator.next();
                    this.index--;
                }
                return ((Iterator) obj).next();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        switch (this.kind) {
            case 0:
                ((ViewGroup) this.source).removeViewAt(--this.index);
                return;
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 2:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
