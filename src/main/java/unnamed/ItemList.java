/*
 * Holds one raw, mutable ArrayList that callers fill and read directly.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items = new ArrayList<>();
}
