/*
 * Login screen that skips itself when a session already exists. It builds an auth store and, from
 * the lazily created HTTP client, an auth client. If the store holds a session, it opens the room
 * list and finishes. Otherwise it wires the username and password fields, the status text, the
 * progress bar and the submit button into one click listener.
 */
package app.nullport.endpoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.nullport.endpoint.R;

import unnamed.ApiClientProvider;
import unnamed.AuthClient;
import unnamed.BaseActivity;
import unnamed.RuntimeHelpers;
import unnamed.LoginClickListener;
import unnamed.AuthStore;

import kotlin.Lazy;
import okhttp3.OkHttpClient;

public final class LoginActivity extends BaseActivity {

    /**
     * The factory runs on the first getValue call in onCreate, not when the activity object is
     * constructed.
     */
    public final Lazy lazyApi = RuntimeHelpers.lazy(ApiClientProvider.factory);

    public AuthStore sessionStore;
    public AuthClient authClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Initialize stores
        sessionStore = new AuthStore(getApplicationContext());

        // Obtain the lazily created HTTP client
        OkHttpClient apiClient = (OkHttpClient) lazyApi.getValue();
        authClient = new AuthClient(apiClient);

        // Check the current state user
        if(sessionStore.session() != null){
            // The return after finish is needed, because finish does not end onCreate and the form
            // setup below would otherwise still run.
            startActivity(new Intent(this, RoomListActivity.class));
            finish();
            return;
        }

        // ui init
        final EditText editUsername = findViewById(R.id.login_username);
        final EditText editPassword = findViewById(R.id.login_password);
        final Button loginSubmit = findViewById(R.id.login_submit);
        final TextView loginError = findViewById(R.id.login_status);
        final ProgressBar loginProgress = findViewById(R.id.login_progress);


        // The listener receives every view it may change plus this activity, so none of the views
        // needs keeping in a field here.
        loginSubmit.setOnClickListener(
                new LoginClickListener(editUsername, editPassword, loginError, this, loginProgress, loginSubmit));
    }
}
