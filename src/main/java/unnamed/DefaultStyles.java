package unnamed;

public abstract class DefaultStyles {
    /**
     * Assigned once, in the static initializer, when the class loads.
     */
    public static final ByteSequence defaultColor;

    static {
        ByteSequence defaultSequence = ByteSequence.DEFAULT;
        defaultColor = ContextKeys.fromHex("000000ffff");
    }
}
