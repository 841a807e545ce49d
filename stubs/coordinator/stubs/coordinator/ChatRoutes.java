/*
 * Part of the coordinator stand-in (see CoordinatorStub): the chat routes. Rooms, their history and
 * posting a message; each post is also pushed as a chat_event to the chat-event WebSocket path.
 *   GET  /api/chat/rooms                  -> {rooms: [{code, name}]}
 *   GET  /api/chat/rooms/{code}/messages  -> {messages: [{id, room_code, sender_username, message, timestamp}]}
 *   POST /api/chat/rooms/{code}/messages  {message} -> the stored message
 */
package stubs.coordinator;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRoutes implements CoordinatorStub.Route {
    /** The WebSocket path the app's ChatClient listens on. */
    public static final String EVENTS_PATH = "/ws/chat/events";

    private final CoordinatorStub stub;
    private final Map<String, String> rooms = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public ChatRoutes(CoordinatorStub stub) {
        this.stub = stub;
        stub.route("/api/chat/", this);
    }

    /** Adds a room (code and display name) with an empty history. */
    public void room(String code, String name) {
        rooms.put(code, name);
        history.putIfAbsent(code, new CopyOnWriteArrayList<>());
    }

    /** Removes all rooms and messages. */
    public void reset() {
        rooms.clear();
        history.clear();
    }

    /** The messages of a room, oldest first. */
    public List<JSONObject> messages(String code) {
        return history.get(code);
    }

    @Override
    public MockResponse handle(RecordedRequest request, String user, JSONObject body) throws JSONException {
        if (user == null) {
            return CoordinatorStub.error(401, "not signed in");
        }
        String[] parts = request.getPath().split("\\?")[0].substring("/api/chat/".length()).split("/");
        if (parts.length == 1 && parts[0].equals("rooms")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> room : rooms.entrySet()) {
                list.put(new JSONObject().put("code", room.getKey()).put("name", room.getValue()));
            }
            return CoordinatorStub.json(200, new JSONObject().put("rooms", list));
        }
        if (parts.length != 3 || !parts[0].equals("rooms") || !parts[2].equals("messages")) {
            return CoordinatorStub.error(404, "no chat route " + request.getPath());
        }
        String code = parts[1];
        List<JSONObject> messages = history.get(code);
        if (messages == null) {
            return CoordinatorStub.error(404, "no such room");
        }
        if (request.getMethod().equals("GET")) {
            return CoordinatorStub.json(200, new JSONObject().put("messages", new JSONArray(messages)));
        }
        String text = body.optString("message");
        if (text.isEmpty()) {
            return CoordinatorStub.error(400, "empty message");
        }
        JSONObject message = new JSONObject().put("id", nextId.getAndIncrement()).put("room_code", code)
                .put("sender_username", user).put("message", text).put("timestamp", Instant.now().toString());
        messages.add(message);
        System.out.println("coordinator: " + user + " posted in " + code);
        stub.broadcast(EVENTS_PATH, new JSONObject().put("type", "chat_event").put("room", code).put("payload", message).toString());
        return CoordinatorStub.json(200, message);
    }
}
