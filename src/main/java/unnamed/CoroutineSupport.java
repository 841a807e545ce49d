package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.DebugStringsKt;

public final class CoroutineSupport {
    /** Marks a continuation state that holds no result yet. */
    public static final Object UNDEFINED = new Object();

    public static String toDebugString(Continuation continuation) {
        return DebugStringsKt.toDebugString(continuation);
    }
}
