package unnamed;

import org.webrtc.PeerConnection;

/** One peer's connection, whether this side made the offer, its ICE retry state and its two recovery timers. */
public final class PeerEntry {
    public final PeerConnection connection;
    public final boolean initiator;
    public RetryState callState = new RetryState(0, false);
    public Runnable disconnectTimer;
    public Runnable failTimer;

    public PeerEntry(PeerConnection connection, boolean initiator) {
        this.connection = connection;
        this.initiator = initiator;
    }
}
