/*
 * Builds an answer signal: the SDP and type "answer" go in the payload, and the sender id and call
 * type come from the controller's current state. It is addressed to the peer whose offer is being
 * answered. JSONException from put is rethrown unchecked.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/** Sends an answer to the peer whose offer it answers. */
public final class AnswerCallback {
    private final GroupCallController controller;
    private final String roomId;
    private final String peerKey;

    public AnswerCallback(GroupCallController controller, String roomId, String peerKey) {
        this.controller = controller;
        this.roomId = roomId;
        this.peerKey = peerKey;
    }

    public void send(SessionDescription answer) {
        CallStateCopier state = controller.stateFlow.getValue();
        JSONObject payload = new JSONObject();
        try {
            payload.put("sdp", answer.description).put("type", "answer");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Mask 448 is 256+128+64 and has bit 32 clear, so the constructor keeps this payload.
        controller.signalSender.send(new CallSignal(roomId, peerKey, state.userId, state.callType, "ANSWER", payload, 448));
    }
}
