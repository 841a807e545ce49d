/*
 * Part of the coordinator stand-in (see CoordinatorStub): the calls' ICE server list.
 *   GET /api/calls/ice-servers -> {ice_servers: [{urls}]}: this host as the STUN server, for the
 *   signed-in user. Call signaling itself is the relay (/ws/signal/{room}). Who is in a room's call
 *   follows from JOIN_CALL and LEAVE_CALL/HANGUP there; a JOIN_CALL rings the other users who are
 *   not in that call, as a RINGING signal on their incoming-call listeners (/ws/signal/{user}).
 */
package stubs.coordinator;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallRoutes implements CoordinatorStub.Route {
    private final Map<String, Set<String>> inCall = new ConcurrentHashMap<>();

    public CallRoutes(CoordinatorStub stub) {
        stub.route("/api/calls/ice-servers", this);
        stub.hook((path, text) -> {
            String room = path.startsWith("/ws/signal/") ? path.substring("/ws/signal/".length()) : null;
            if (room == null || stub.isUser(room)) {
                return;
            }
            JSONObject signal = new JSONObject(text);
            String sender = signal.optString("sender");
            Set<String> members = inCall.computeIfAbsent(room, key -> ConcurrentHashMap.newKeySet());
            switch (signal.optString("type")) {
                case "JOIN_CALL":
                    members.add(sender);
                    String ringing = signal.put("type", "RINGING").toString();
                    for (String user : stub.users()) {
                        if (!members.contains(user)) {
                            stub.broadcast("/ws/signal/" + user, ringing);
                        }
                    }
                    break;
                case "LEAVE_CALL":
                case "HANGUP":
                    members.remove(sender);
                    break;
                default:
                    break;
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
