package unnamed;

import java.util.WeakHashMap;

/** Per-view data kept without holding the views alive. */
public final class ViewTags {
    public static final WeakHashMap tags = new WeakHashMap();
}
