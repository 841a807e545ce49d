/*
 * Shows one chat room. onCreate reads the room code, builds the auth store, a ChatClient that
 * reports back through onChatEvent, a notification helper and the message list, then launches an
 * initial message refresh. The socket connects in onStart and is closed in onStop, so it is open
 * only between those callbacks. Incoming "chat_event" payloads for this room become ChatMessage
 * objects handed to the UI thread, and the audio and video buttons open CallActivity for the same
 * room.
 */
package app.nullport.endpoint.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nullport.endpoint.R;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.CallButtonListener;
import unnamed.CallNotificationHelper;
import unnamed.RuntimeHelpers;
import unnamed.ChatAdapter;
import unnamed.ChatClient;
import unnamed.ChatEventListener;
import unnamed.ChatMessage;
import unnamed.ChatRefreshContinuationKt;
import unnamed.AuthStore;
import unnamed.DelayedRunner;
import unnamed.DispatchRunnable;
import unnamed.SendButtonListener;
import okhttp3.OkHttpClient;

import kotlin.coroutines.Continuation;
import okhttp3.WebSocket;

public final class ChatRoomActivity extends BaseActivity implements ChatEventListener {
    public static final int DEFAULT_FLAG = 0;
    public AuthStore sessionStore;
    public String roomCode;
    public ChatClient chatClient;
    public ChatAdapter adapter;
    public CallNotificationHelper notifier;

    /**
     * Only "chat_event" events for this activity's room that carry a "payload" object are used;
     * everything else is ignored.
     */
    @Override
    public final void onChatEvent(String eventType, String roomId, JSONObject data) {
        JSONObject payload;
        if (RuntimeHelpers.areEqual(eventType, "chat_event")) {
            String str3 = this.roomCode;
            if (str3 == null) {
                RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
                throw null;
            }
            if (RuntimeHelpers.areEqual(roomId, str3) && (payload = data.optJSONObject("payload")) != null) {
                String str4 = this.roomCode;
                if (str4 == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
                    throw null;
                }
                // Missing fields fall back in turn: id to 0, sender to "sender_username", then
                // "username", then empty, and timestamp to "timestamp", then "created_at", then
                // empty. A payload with only "username": "kim" and "message": "hi" gives id 0,
                // sender "kim", an empty timestamp.
                long id = payload.optLong("id", 0L);
                String sender = payload.optString("sender_username", payload.optString("username", ""));
                RuntimeHelpers.checkNotNullExpressionValue(sender, "optString(...)");
                String text = payload.optString("message", "");
                RuntimeHelpers.checkNotNullExpressionValue(text, "optString(...)");
                String timestamp = payload.optString("timestamp", payload.optString("created_at", ""));
                RuntimeHelpers.checkNotNullExpressionValue(timestamp, "optString(...)");
                ChatMessage chatMessage = new ChatMessage(id, str4, sender, text, timestamp);
                // The message is built on the calling thread and passed to runOnUiThread, so the
                // adapter is only touched from the UI thread.
                runOnUiThread(new DispatchRunnable(9, this, chatMessage));
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        String missingField;
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat_room);
        // missingField holds the property name reported if a later null check fails; it switches
        // to "adapter" once sessionStore has been checked.
        missingField = "sessionStore";
        String roomCode = getIntent().getStringExtra("extra_room_code");
        if (roomCode == null) {
            finish();
            return;
        }
        this.roomCode = roomCode;
        // The title falls back to the room code when no display name is given.
        String title = getIntent().getStringExtra("extra_room_display_name");
        if (title == null && (title = this.roomCode) == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
            throw null;
        }
        Context applicationContext = getApplicationContext();
        RuntimeHelpers.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.sessionStore = new AuthStore(applicationContext);
        OkHttpClient socketClient = new OkHttpClient();
        AuthStore sessionStore = this.sessionStore;
        if (sessionStore != null) {
            // The ChatClient is only built here; its socket is opened in onStart, which runs after
            // onCreate.
            this.chatClient = new ChatClient(socketClient, sessionStore, this);
            Context applicationContext2 = getApplicationContext();
            RuntimeHelpers.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
            this.notifier = new CallNotificationHelper(applicationContext2);
            ((TextView) findViewById(R.id.chat_room_title)).setText(title);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.chat_message_recycler);
            ArrayList arrayList = new ArrayList();
            this.adapter = new ChatAdapter(arrayList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            ChatAdapter chatAdapter = this.adapter;
            if (chatAdapter != null) {
                recyclerView.setAdapter(chatAdapter);
                EditText editText = (EditText) findViewById(R.id.chat_message_input);
                findViewById(R.id.chat_send_button).setOnClickListener(new SendButtonListener(editText, this, recyclerView, 1));
                ((ImageButton) findViewById(R.id.chat_call_audio_button)).setOnClickListener(new CallButtonListener(this, 0));
                ((ImageButton) findViewById(R.id.chat_call_video_button)).setOnClickListener(new CallButtonListener(this, 1));
                // The initial message load runs as a coroutine with the recycler view, so it can
                // scroll after loading.
                RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(this), null, (scope, cont) -> ChatRefreshContinuationKt.refreshChatMessages(this, recyclerView, (Continuation) cont), 3);
                return;
            }
            missingField = "adapter";
        }
        RuntimeHelpers.throwUninitializedPropertyAccessException(missingField);
        throw null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        ChatClient chatClient = this.chatClient;
        if (chatClient != null) {
            // Every start clears the stopped flag and resets retryCount to -1 before connecting again.
            chatClient.stopped = false;
            chatClient.retryCount = -1;
            chatClient.connect();
        } else {
            RuntimeHelpers.throwUninitializedPropertyAccessException("chatClient");
            throw null;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        ChatClient chatClient = this.chatClient;
        if (chatClient != null) {
            // stopped is set first, then the pending delayed run is cancelled and its scheduled
            // flag cleared so a later schedule can post again; the socket is closed with status
            // 1000, the WebSocket normal-closure code, and dropped so onStart builds a new
            // connection.
            chatClient.stopped = true;
            DelayedRunner delayedRunner = chatClient.delayedRunner;
            DispatchRunnable runnable = delayedRunner.pending;
            if (runnable != null) {
                delayedRunner.handler.removeCallbacks(runnable);
            }
            delayedRunner.pending = null;
            delayedRunner.scheduled.set(false);
            WebSocket chatSocket = chatClient.socket;
            if (chatSocket != null) {
                chatSocket.close(1000, "client stopping");
            }
            chatClient.socket = null;
            return;
        }
        RuntimeHelpers.throwUninitializedPropertyAccessException("chatClient");
        throw null;
    }

    /**
     * Scrolls to the last message index, skipped for an empty list where size − 1 would be −1;
     * with 5 messages it scrolls to position 4.
     */
    public final void scrollToLatest(RecyclerView recyclerView) {
        ChatAdapter chatAdapter = this.adapter;
        if (chatAdapter == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        if (chatAdapter.messages.size() > 0) {
            ChatAdapter chatAdapter2 = this.adapter;
            if (chatAdapter2 != null) {
                recyclerView.scrollToPosition(chatAdapter2.messages.size() - 1);
            } else {
                RuntimeHelpers.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
        }
    }

    /**
     * The call type string is passed through unchanged; CallActivity treats a null as "AUDIO" and
     * turns the camera on only for "VIDEO".
     */
    public final void startCall(String callType) {
        Intent intent = new Intent(this, CallActivity.class);
        String roomCode = this.roomCode;
        if (roomCode != null) {
            startActivity(intent.putExtra("extra_room_code", roomCode).putExtra("extra_call_type", callType));
        } else {
            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
            throw null;
        }
    }
}
