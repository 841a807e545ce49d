/*
 * Part of the coordinator stand-in (see CoordinatorStub): the calls' ICE server list.
 *   GET /api/calls/ice-servers -> {ice_servers: [{urls}]}: this host as the STUN server, for the
 *   signed-in user. Call signaling itself is the relay (/ws/signal/{room}); each signal sent in a
 *   room also goes to the other users' incoming-call listeners (/ws/signal/{user}).
 */
package stubs.coordinator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallRoutes implements CoordinatorStub.Route {
    public CallRoutes(CoordinatorStub stub) {
        stub.route("/api/calls/ice-servers", this);
        stub.hook((path, text) -> {
            String room = path.startsWith("/ws/signal/") ? path.substring("/ws/signal/".length()) : null;
            if (room == null || stub.isUser(room)) {
                return;
            }
            String sender = new JSONObject(text).optString("sender");
            for (String user : stub.users()) {
                if (!user.equals(sender)) {
                    stub.broadcast("/ws/signal/" + user, text);
                }
            }
        });
    }

    @Override
    public MockResponse handle(RecordedRequest request, String user, JSONObject body) throws JSONException {
        if (user == null) {
            return CoordinatorStub.error(401, "not signed in");
        }
        String self = "stun:" + request.getRequestUrl().host() + ":" + request.getRequestUrl().port();
        return CoordinatorStub.json(200, new JSONObject().put("ice_servers", new JSONArray().put(new JSONObject().put("urls", self))));
    }
}
