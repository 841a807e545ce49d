package unnamed;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Observes creation of an answer: sets it as the local description, then hands it to the callback to send. */
public final class AnswerObserver implements SdpObserver {
    private final PeerEntry entry;
    private final AnswerCallback callback;

    public AnswerObserver(PeerEntry entry, AnswerCallback callback) {
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        entry.connection.setLocalDescription(SilentSdpObserver.INSTANCE, description);
        callback.send(description);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
