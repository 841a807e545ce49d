package unnamed;

import android.widget.Button;

import app.nullport.endpoint.R;
import app.nullport.endpoint.ui.CallActivity;

/** Shows this member's mute state on the call screen's mute button. */
public final class MuteRunnable implements Runnable {
    private final boolean muted;
    private final CallActivity activity;

    public MuteRunnable(boolean muted, CallActivity activity) {
        this.muted = muted;
        this.activity = activity;
    }

    @Override
    public void run() {
        ((Button) activity.findViewById(R.id.call_mute_button)).setText(muted ? "Unmute" : "Mute");
    }
}
