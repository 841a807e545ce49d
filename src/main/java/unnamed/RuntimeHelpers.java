/*
 * Holds only static methods, called from Java without an instance since the constructor is
 * private. lifecycleScope and launch together start suspend work tied to an activity, as the login
 * listener does. The rest are null checks, Result helpers, collection builders and two platform
 * checks.
 */
package unnamed;

import android.text.InputType;
import android.widget.AutoCompleteTextView;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Kotlin runtime helpers for the Java code, most handing on to the Kotlin and kotlinx.coroutines
 * libraries, and a few small platform checks.
 */
public final class RuntimeHelpers {
    private RuntimeHelpers() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void throwUninitializedPropertyAccessException(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    @SafeVarargs
    public static <T> List<T> mutableListOf(T... elements) {
        return CollectionsKt.mutableListOf(elements);
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        // Copies the array into a new ArrayList, so the result can grow and later changes to it do
        // not touch the caller's array.
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <K, V> Map<K, V> toSingletonMap(Map<K, V> map) {
        // Takes the first entry the map's iterator yields; an empty map throws
        // NoSuchElementException, and any entries after the first are dropped.
        Map.Entry<K, V> entry = map.entrySet().iterator().next();
        // The returned map is immutable.
        return Collections.singletonMap(entry.getKey(), entry.getValue());
    }

    public static int mapCapacity(int expectedSize) {
        // Small sizes get one spare slot: 0 gives 1, 2 gives 3.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // Larger sizes keep expectedSize under HashMap's 0.75 load factor: 12 gives 12/0.75+1 =
        // 17. From 2^30 up the capacity is capped at Integer.MAX_VALUE instead of overflowing.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    public static float atMost(float value, float maximum) {
        return Math.min(value, maximum);
    }

    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        return LazyKt.lazy(initializer);
    }

    public static LifecycleCoroutineScope lifecycleScope(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }

    /** Starts block in scope; block is any Function2 taking the scope and a continuation. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Job launch(CoroutineScope scope, CoroutineContext context, Function2 block, int defaults) {
        // defaults is not read, and a null context becomes EmptyCoroutineContext. With
        // CoroutineStart.DEFAULT, the block is dispatched at once on the scope's dispatcher.
        return BuildersKt.launch(scope, context == null ? EmptyCoroutineContext.INSTANCE : context, CoroutineStart.DEFAULT, block);
    }

    /**
     * The returned state must be passed to restoreThreadContext on the same thread, or the
     * context's thread-local elements stay installed.
     */
    public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        return ThreadContextKt.updateThreadContext(context, countOrElement);
    }

    public static void restoreThreadContext(CoroutineContext context, Object oldState) {
        ThreadContextKt.restoreThreadContext(context, oldState);
    }

    /** Android's getsockname bug surfaces as an AssertionError whose message names it. */
    public static boolean isAndroidGetsocknameError(AssertionError error) {
        // Both a cause and a message are required; an AssertionError without a cause returns false
        // even if its message matches.
        return error.getCause() != null && error.getMessage() != null && error.getMessage().contains("getsockname failed");
    }

    public static boolean isEditable(AutoCompleteTextView view) {
        // Only an input type of TYPE_NULL counts as not editable; every other input type counts as
        // editable.
        return view.getInputType() != InputType.TYPE_NULL;
    }
}
