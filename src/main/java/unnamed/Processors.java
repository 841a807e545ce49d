/*
 * Reads the JVM's available processor count once, when the class is first initialized.
 */
package unnamed;

public abstract class Processors {
    public static final int processorCount = Runtime.getRuntime().availableProcessors();
}
