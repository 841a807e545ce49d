/*
 * Handles the confirm choice of the conflict dialog by repeating the sign-in with the credentials
 * captured when the dialog was built.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.nullport.endpoint.ui.LoginActivity;

/** The conflict dialog's "log out other device": signs in again, forcing the other device out. */
public final class LogoutOtherDeviceListener implements DialogInterface.OnClickListener {
    private final ProgressBar progressBar;
    private final Button loginButton;
    private final TextView statusView;
    private final LoginActivity activity;
    private final String username;
    private final String password;

    public LogoutOtherDeviceListener(ProgressBar progressBar, Button loginButton, TextView statusView, LoginActivity activity, String username, String password) {
        this.progressBar = progressBar;
        this.loginButton = loginButton;
        this.statusView = statusView;
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The only difference from the first attempt is force set to true. The same views are
        // passed, so the form shows progress again. which is not checked, so any button this
        // listener is attached to triggers the retry.
        LoginClickListener.start(activity, username, password, true, progressBar, loginButton, statusView);
    }
}
