package unnamed;

import kotlin.Result;

public final class ResultSupport {
    /** The exception a failed kotlin.Result holds, or null for a value. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
