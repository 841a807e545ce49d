package unnamed;

import android.view.View;

import app.nullport.endpoint.ui.ChatRoomActivity;

/** The chat room's call buttons: kind 0 starts an audio call, kind 1 a video call. */
public final class CallButtonListener implements View.OnClickListener {
    private final ChatRoomActivity activity;
    private final int kind;

    public CallButtonListener(ChatRoomActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.startCall(kind == 1 ? "VIDEO" : "AUDIO");
    }
}
