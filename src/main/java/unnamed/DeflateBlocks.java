package unnamed;

import okio.ByteString;

public abstract class DeflateBlocks {
    /**
     * The empty stored block that ends a sync-flushed deflate stream.
     * Assigned once, in the static initializer, when the class loads.
     */
    public static final ByteString emptyDeflateBlock;

    static {
        emptyDeflateBlock = ByteString.decodeHex("000000ffff");
    }
}
