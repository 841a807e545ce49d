package unnamed;

import android.content.Context;
import android.media.AudioManager;

/** The audio manager the call screen switches routes and the call mode with. */
public final class DeviceSwitchController {
    public final AudioManager audioManager;
    public final String tag = "DeviceSwitchController";

    public DeviceSwitchController(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
