package unnamed;

import okio.ByteString;

public abstract class DefaultStyles {
    /**
     * Assigned once, in the static initializer, when the class loads.
     */
    public static final ByteString defaultColor;

    static {
        ByteString defaultSequence = ByteString.EMPTY;
        defaultColor = ByteString.decodeHex("000000ffff");
    }
}
