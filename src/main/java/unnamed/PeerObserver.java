/*
 * Relays one peer connection's WebRTC callbacks into the call. Each local ICE candidate is wrapped
 * as JSON and sent through the signaling sender to the peer named by peerKey, addressed with the
 * room, user and call type current at that moment.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

/**
 * One peer connection's events: local candidates go to the peer as ICE signals; ICE state changes
 * go to the engine; the peer's video track goes to the engine's remote renderer.
 */
public final class PeerObserver implements PeerConnection.Observer {
    private final CallMediaEngine engine;
    private final String peerKey;

    public PeerObserver(CallMediaEngine engine, String peerKey) {
        this.engine = engine;
        this.peerKey = peerKey;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // The state is read for each candidate rather than captured at construction, so a
        // candidate gathered after the state changes carries the current values.
        CallStateCopier state = engine.signaling.stateFlow.getValue();
        JSONObject payload = new JSONObject();
        try {
            // The nested object uses the browser RTCIceCandidate JSON field names, with the SDP
            // line under candidate.
            payload.put("candidate", new JSONObject().put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
        } catch (JSONException e) {
            // The names are fixed literals and the values come straight from the candidate, so the
            // checked exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        engine.signaling.signalSender.send(new CallSignal(state.roomId, peerKey, state.userId, state.callType, "ICE", payload, 448));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        engine.onIceConnectionChange(peerKey, newState);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        MediaStreamTrack track = receiver.track();
        // Only video tracks are routed to the remote renderer; audio and any other tracks are not
        // attached here.
        if (track instanceof VideoTrack) {
            ((VideoTrack) track).addSink(engine.remoteVideoSink);
        }
    }
}
