package unnamed;

import java.io.IOException;

/** What SeekTask works on: a controller to seek, and where a failed seek is reported. */
public abstract class Playback {
    public Controller controller;

    public abstract void reportError(IOException e);

    public interface Controller {
        void seekTo(int start, int end, boolean exact) throws IOException;
    }
}
