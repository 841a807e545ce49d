package unnamed;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.ThreadContextElement;

public final class ContextFolds {
    /**
     * Folds a context to what its thread-context elements need: 0 for none, the element itself for
     * one, else their count.
     */
    public static final Function2 COUNT_ELEMENTS = (count, element) -> {
        if (!(element instanceof ThreadContextElement)) {
            return count;
        }
        int inCount = count instanceof Integer ? (Integer) count : 1;
        return inCount == 0 ? element : inCount + 1;
    };
}
