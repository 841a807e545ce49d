/*
 * Starts a sign-in from the login screen. The click reads the typed credentials, and start puts
 * the form into its busy state before launching loginContinuation in the activity's lifecycle
 * scope. The first attempt and the forced retry both go through start, so both clear the status,
 * show the progress bar and disable the button in the same way. loginContinuation is handed the
 * same three views.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.nullport.endpoint.ui.LoginActivity;

import kotlin.coroutines.Continuation;

/** The sign-in button: shows progress and runs loginContinuation with the typed credentials. */
public final class LoginClickListener implements View.OnClickListener {
    private final EditText usernameInput;
    private final EditText passwordInput;
    private final TextView statusView;
    private final LoginActivity activity;
    private final ProgressBar progressBar;
    private final Button loginButton;

    public LoginClickListener(EditText usernameInput, EditText passwordInput, TextView statusView, LoginActivity activity, ProgressBar progressBar, Button loginButton) {
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
        this.statusView = statusView;
        this.activity = activity;
        this.progressBar = progressBar;
        this.loginButton = loginButton;
    }

    @Override
    public void onClick(View view) {
        // Only the username is trimmed; the password is passed exactly as typed, surrounding
        // spaces included.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        start(activity, username, password, false, progressBar, loginButton, statusView);
    }

    /** Also used by the conflict dialog, which signs in again with force. */
    static void start(LoginActivity activity, String username, String password, boolean force, ProgressBar progressBar, Button loginButton, TextView statusView) {
        statusView.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button before launching keeps a second click from starting a parallel
        // sign-in while this one runs.
        loginButton.setEnabled(false);
        // Running in the activity's lifecycle scope cancels the attempt if the activity is
        // destroyed. RuntimeHelpers.launch turns the null context into the empty context and does
        // not read the trailing 3.
        RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(activity), null, (scope, cont) ->
                LoginContinuationKt.loginContinuation(activity, username, password, force, progressBar, loginButton, statusView, (Continuation) cont), 3);
    }
}
