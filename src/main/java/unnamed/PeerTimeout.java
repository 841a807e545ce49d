package unnamed;

import org.webrtc.PeerConnection;

/**
 * A peer's recovery timer. kind 0 (the disconnect timer): the peer stayed disconnected, so it is
 * handled as failed. kind 1 (the fail timer): recovery did not reconnect the peer, so it is
 * abandoned. Both are cancelled once the peer connects, and do nothing for a replaced entry.
 */
public final class PeerTimeout implements Runnable {
    private final PeerEntry entry;
    private final CallMediaEngine engine;
    private final String peerKey;
    private final int kind;

    public PeerTimeout(PeerEntry entry, CallMediaEngine engine, String peerKey, int kind) {
        this.entry = entry;
        this.engine = engine;
        this.peerKey = peerKey;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (engine.peers.get(peerKey) != entry) {
            return;
        }
        if (kind == 0) {
            entry.disconnectTimer = null;
            engine.onIceConnectionChange(peerKey, PeerConnection.IceConnectionState.FAILED);
        } else {
            entry.failTimer = null;
            engine.removePeer(peerKey);
            engine.signaling.onPeerAbandoned(peerKey);
        }
    }
}
