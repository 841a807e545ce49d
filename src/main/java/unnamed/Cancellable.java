package unnamed;

/** A frame of a suspended call chain, linked to the frame that called it. */
public interface Cancellable {
    Cancellable getCallerFrame();
}
