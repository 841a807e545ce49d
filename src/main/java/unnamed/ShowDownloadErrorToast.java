package unnamed;

import android.widget.Toast;

import app.nullport.endpoint.MainActivity;

public final class ShowDownloadErrorToast extends SuspendBlock implements TwoArgFunction {
  public final MainActivity $activity;
  public final Exception $error;

  public ShowDownloadErrorToast(MainActivity mainActivity, Exception exc, ContinuationHandle continuation) {
    super(continuation);
    this.$activity = mainActivity;
    this.$error = exc;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((ShowDownloadErrorToast) create((ScopeHandle) obj, (ContinuationHandle) obj2)).invokeSuspend(UnitValue.INSTANCE);
  }

  @Override
  public final ContinuationHandle create(Object obj, ContinuationHandle continuation) {
    return new ShowDownloadErrorToast(this.$activity, this.$error, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    // Rethrows a failed resume result before any UI work runs.
    RuntimeHelpers.throwOnFailure(obj);
    // If the exception has no message, string concatenation yields "Download error: null".
    String str = "Download error: " + this.$error.getMessage();
    MainActivity context = this.$activity;
    // Duration 0 is Toast.LENGTH_SHORT.
    Toast.makeText(context, str, 0).show();
    return UnitValue.INSTANCE;
  }
}
