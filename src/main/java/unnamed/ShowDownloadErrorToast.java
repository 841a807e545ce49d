/*
 * Coroutine body that shows a short toast on the given activity with "Download error: " followed
 * by the exception's message, or the word null when there is none. invoke builds a fresh instance
 * through create on each call and runs it to completion at once, since invokeSuspend has no
 * suspension points.
 */
package unnamed;

import android.widget.Toast;

import app.nullport.endpoint.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ShowDownloadErrorToast extends SuspendLambda implements Function2<Object, Object, Object> {
  public final MainActivity $activity;
  public final Exception $error;

  public ShowDownloadErrorToast(MainActivity mainActivity, Exception exc, Continuation continuation) {
    super(2, continuation);
    this.$activity = mainActivity;
    this.$error = exc;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((ShowDownloadErrorToast) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    return new ShowDownloadErrorToast(this.$activity, this.$error, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    // Rethrows if the coroutine was resumed with a failure, so no toast is shown in that case.
    RuntimeHelpers.throwOnFailure(obj);
    String str = "Download error: " + this.$error.getMessage();
    MainActivity context = this.$activity;
    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    return Unit.INSTANCE;
  }
}
