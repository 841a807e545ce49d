/*
 * Finishes the activity on any click of its dialog button, whichever button it was.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** The conflict dialog's "exit": closes the sign-in screen. */
public final class ExitListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ExitListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
