/*
 * SDP observer for one peer during offer creation in a group call. On success it sets the new
 * description as the peer connection's local description. It then sends a signal built from the
 * room, user and call type in the controller's current state, the peer key, and a JSON payload
 * holding the SDP text, the type "offer" and the ICE-restart flag. The set and failure callbacks
 * do nothing.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SessionDescriptionObserver implements SdpObserver {
    public final PeerEntry entry;
    public final CallMediaEngine engine;
    public final String peerKey;
    public final boolean iceRestart;

    public SessionDescriptionObserver(PeerEntry entry, CallMediaEngine engine, String peerKey, boolean iceRestart) {
        this.entry = entry;
        this.engine = engine;
        this.peerKey = peerKey;
        this.iceRestart = iceRestart;
    }

    public void onCreateSuccess(SessionDescription desc) {
        PeerConnection peerConnector = this.entry.connection;

        // The silent observer ignores the outcome, so the offer is sent without waiting for the
        // local description to be applied.
        peerConnector.setLocalDescription(SilentSdpObserver.INSTANCE, desc);
        GroupCallController signaling = this.engine.signaling;

        String peerKey = this.peerKey;
        boolean iceRestart = this.iceRestart;

        SignalingClient signalingClient = signaling.signalSender;
        String roomId = signaling.stateFlow.getValue().roomId;
        String userId = signaling.stateFlow.getValue().userId;
        String callType = signaling.stateFlow.getValue().callType;
        JSONObject payload = new JSONObject();
        try {
            payload.put("sdp", desc.description);
            // The type is written as "offer" regardless of desc.type, which ties this observer to
            // offer creation.
            payload.put("type", "offer");
            payload.put("is_ice_restart", iceRestart);
        } catch (JSONException e) {
            // JSONObject.put throws only for values such as a non-finite number; that case is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }

        signalingClient.send(
                new CallSignal(
                        roomId,
                        peerKey,
                        userId,
                        callType,
                        "OFFER",
                        payload,
                        448
                )
        );
    }

    public void onSetSuccess() {
    }

    public void onCreateFailure(String error) {
    }

    public void onSetFailure(String error) {
    }
}
