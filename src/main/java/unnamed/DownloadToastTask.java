/*
 * Coroutine body that shows a toast on MainActivity for one download: a long toast naming the
 * saved file when the shared flag is true, a short one naming the URL otherwise. The flag is a
 * BooleanRef shared with the creator, so it is read when the body runs, not when the task is
 * built.
 */
package unnamed;

import android.widget.Toast;

import app.nullport.endpoint.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class DownloadToastTask extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Ref.BooleanRef result;
    public final MainActivity activity;
    public final File file;
    public final String url;

    public DownloadToastTask(Ref.BooleanRef result, MainActivity activity, File file, String url, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.activity = activity;
        this.file = file;
        this.url = url;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create makes a fresh copy bound to the new continuation, and the body has no suspension
        // point, so it finishes before invoke returns Unit.
        DownloadToastTask task = (DownloadToastTask)create((CoroutineScope)scope, (Continuation)completion);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);

        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        MainActivity activity = this.activity;
        File file = this.file;
        String url = this.url;
        DownloadToastTask coroutine = new DownloadToastTask(this.result, activity, file, url, completion);
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        // A failed incoming result is rethrown here before any toast is shown.
        RuntimeHelpers.throwOnFailure(state);
        if(this.result.element) {
            Toast.makeText(this.activity, "Saved to Downloads: " + this.file.getName(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.activity, "Download failed for " + this.url, Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }
}
