package unnamed;

import android.view.View;

// When the screen view loses focus, the keys and the button held on the host are released.
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final RemoteScreenController controller;
    public final int kind;

    public FocusChangeListener(RemoteScreenController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) controller.releaseKeys();
    }
}
