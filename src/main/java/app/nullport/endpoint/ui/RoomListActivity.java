/*
 * Room list screen, mirroring the login check. Without a stored session it opens the login screen
 * and finishes. With one it creates a chat client that reports events back to this activity and
 * starts the call-listening foreground service. It then attaches the adapter to the recycler and
 * launches a lifecycle-scoped task that loads rooms into the list or the empty view. The chat
 * connection is opened in onStart and torn down in onStop, and each chat_event posts work to the
 * UI thread.
 */
package app.nullport.endpoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nullport.endpoint.R;
import app.nullport.endpoint.service.IncomingCallListenerService;

import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.TextRowAdapter;
import unnamed.ChatClient;
import unnamed.ChatEventListener;
import unnamed.RuntimeHelpers;
import unnamed.DelayedRunner;
import unnamed.DispatchRunnable;
import unnamed.RoomListRefresherKt;
import unnamed.AuthStore;
import unnamed.StateDispatcher;
import unnamed.TaskDispatcher;

import kotlin.coroutines.Continuation;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

public final class RoomListActivity extends BaseActivity implements ChatEventListener {

    public AuthStore sessionStore;

    public ChatClient chatClient;

    public TextRowAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);

        //Initialize stores
        sessionStore = new AuthStore(getApplicationContext());

        // The early return leaves chatClient null. onStart and onStop dereference it, and they are
        // not reached, because finishing inside onCreate makes the system go straight to
        // onDestroy.
        if (sessionStore.session() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // HTTP client used by the chat client
        OkHttpClient httpClient = new OkHttpClient();

        // Chat Events
        chatClient = new ChatClient(httpClient, sessionStore, this);

        // Start Call listening service
        Intent callIntent = new Intent(this, IncomingCallListenerService.class);
        callIntent.setAction("app.nullport.endpoint.START_CALL_LISTENING");
        // On Android 8 and later a service started this way must call startForeground shortly
        // after starting.
        startForegroundService(callIntent);

        final RecyclerView roomListRecycler = findViewById(R.id.room_list_recycler);
        final TextView roomListEmpty = findViewById(R.id.room_list_empty);

        adapter = new TextRowAdapter(new StateDispatcher(this, 2));
        roomListRecycler.setLayoutManager(new LinearLayoutManager(this));
        roomListRecycler.setAdapter(adapter);

        // The lambda ignores its scope argument and passes the continuation straight to
        // refreshRooms, together with this activity and the empty-state view.
        RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(this), null, (scope, cont) -> RoomListRefresherKt.refreshRooms(this, roomListEmpty, (Continuation) cont), 3);
    }

    @Override public final void onStart() {
        super.onStart();
        // stopped is cleared and retryCount reset to -1 before connect, so each start begins a
        // fresh connection attempt; onStop sets stopped back to true.
        chatClient.stopped = false;
        chatClient.retryCount = -1;
        chatClient.connect();
    }

    @Override public final void onStop() {
        super.onStop();
        // stopped is set first. Any pending delayed task is then removed from the handler and the
        // scheduled flag cleared, so nothing queued runs after the stop.
        chatClient.stopped = true;
        DelayedRunner dr = chatClient.delayedRunner;
        DispatchRunnable pending = dr.pending;
        if (pending != null) dr.handler.removeCallbacks(pending);
        dr.pending = null;
        dr.scheduled.set(false);
        WebSocket ws = chatClient.socket;
        // 1000 is the WebSocket normal-closure code. Nulling the field leaves no stale socket for
        // the next onStart.
        if (ws != null) ws.close(1000, "client stopping");
        chatClient.socket = null;
    }

    @Override
    public final void onChatEvent(String eventType, String roomId, JSONObject data) {
        // Only the chat_event type triggers work; roomId and data are not used. The update goes
        // through runOnUiThread because this callback may arrive off the main thread.
        if ("chat_event".equals(eventType)) {
            runOnUiThread(new TaskDispatcher(this, 11));
        }
    }
}
