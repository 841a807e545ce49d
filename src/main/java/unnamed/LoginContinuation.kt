/*
 * Runs the login call off the main thread, then reacts to the result. On success it saves the
 * session, opens the room list and closes the login screen. On a session conflict or error it
 * first hides the progress bar and re-enables the login button, then shows a dialog or the error
 * text.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.nullport.endpoint.R
import app.nullport.endpoint.ui.LoginActivity
import app.nullport.endpoint.ui.RoomListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginContinuation(
    activity: LoginActivity,
    username: String,
    password: String,
    keepSignedIn: Boolean,
    progressBar: android.widget.ProgressBar,
    loginButton: Button,
    errorView: TextView,
) {
    val authClient = activity.authClient
    // The call runs on Dispatchers.IO, and execution then returns to the caller's dispatcher,
    // because every branch below touches views.
    val result = withContext(Dispatchers.IO) { authClient.login(username, password, keepSignedIn) }
    when (result) {
        is LoginResult.Success -> {
            activity.sessionStore.save(result.session)
            activity.startActivity(Intent(activity, RoomListActivity::class.java))
            activity.finish()
        }
        is LoginResult.SessionConflict -> {
            progressBar.visibility = View.GONE
            loginButton.isEnabled = true
            // Because it is not cancelable, the user must choose either logging out the other
            // device or exiting.
            AlertDialog.Builder(activity)
                .setTitle(R.string.login_session_conflict_title)
                .setMessage(R.string.login_session_conflict_message)
                .setPositiveButton(R.string.login_logout_other_device,
                    LogoutOtherDeviceListener(progressBar, loginButton, errorView, activity, username, password))
                .setNegativeButton(R.string.login_exit, ExitListener(activity))
                .setCancelable(false)
                .show()
        }
        is LoginResult.Error -> {
            progressBar.visibility = View.GONE
            loginButton.isEnabled = true
            errorView.text = result.message
        }
    }
}
