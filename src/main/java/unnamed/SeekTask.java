/*
 * Task entry that, when run, seeks its Playback's controller between the two stored positions and
 * reports an IOException to the playback instead of throwing it.
 */
package unnamed;

import java.io.IOException;

public final class SeekTask extends TaskEntry {
    public final Playback owner;
    public final int startPosition;
    public final int endPosition;

    public SeekTask(String str, Playback owner, int i, int i2) {
        super(str, true);
        this.owner = owner;
        this.startPosition = i;
        this.endPosition = i2;
    }

    @Override // unnamed.TaskEntry
    public final long getDelayMillis() {
        int i = this.startPosition;
        int i2 = this.endPosition;
        Playback playback = this.owner;
        playback.getClass();
        try {
            playback.controller.seekTo(i, i2, true);
            // Both outcomes return -1, so the caller sees success and a reported failure the same
            // way.
            return -1L;
        } catch (IOException e) {
            playback.reportError(e);
            return -1L;
        }
    }
}
