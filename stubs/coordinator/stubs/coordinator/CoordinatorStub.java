/*
 * Stand-in for the NullPort coordinator and relay server, which is not part of this project.
 * Small and in memory, on 127.0.0.1: sign-in and refresh, shares (usb, vpn, screen, ...) with
 * their tokens, peers, and a WebSocket relay where all sockets on one /ws/ path form a group and
 * each message is forwarded to the others; a VPN tunnel's two ends, /ws/tcp/{session}/host and
 * /ws/tcp/{session}/guest, are forwarded to each other. Route owners add HTTP routes with
 * route(prefix, ...).
 * Run alone: java stubs.coordinator.CoordinatorStub [port] [user:password ...]
 */
package stubs.coordinator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoordinatorStub {
    /** An HTTP route; user is the signed-in user of the request, or null. */
    public interface Route {
        MockResponse handle(RecordedRequest request, String user, JSONObject body) throws JSONException;
    }

    /** Sees each text message the relay forwards. */
    public interface RelayHook {
        void onText(String path, String text) throws JSONException;
    }

    private final List<RelayHook> hooks = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<JSONObject> peers = new CopyOnWriteArrayList<>();
    private final Map<String, Set<WebSocket>> groups = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final ChatRoutes chat = new ChatRoutes(this);
    public final CallRoutes calls = new CallRoutes(this);

    public CoordinatorStub(String... users) {
        for (String user : users) {
            String[] parts = user.split(":", 2);
            passwords.put(parts[0], parts[1]);
        }
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return CoordinatorStub.this.dispatch(request);
                } catch (JSONException e) {
                    return error(400, "bad request: " + e.getMessage());
                }
            }
        });
    }

    public String start(int port) throws IOException {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    public void hook(RelayHook hook) {
        hooks.add(hook);
    }

    public boolean isUser(String name) {
        return passwords.containsKey(name);
    }

    public Set<String> users() {
        return passwords.keySet();
    }

    /** The share with this id as the coordinator holds it, or null. */
    public JSONObject share(String id) {
        return shares.get(id);
    }

    /** Sends text to every socket on a relay path. */
    public void broadcast(String path, String text) {
        for (WebSocket socket : groups.getOrDefault(path, Collections.emptySet())) {
            socket.send(text);
        }
    }

    /** How many sockets are on a relay path now. */
    public int socketsOn(String path) {
        return groups.getOrDefault(path, Collections.emptySet()).size();
    }

    public static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse dispatch(RecordedRequest request) throws JSONException {
        String path = request.getPath() == null ? "/" : request.getPath();
        String auth = request.getHeader("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (path.startsWith("/ws/")) {
            return new MockResponse().withWebSocketUpgrade(new Member(path));
        }
        String text = request.getBody().readUtf8();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String method = request.getMethod();
        if (path.equals("/api/auth/login")) {
            return login(body);
        }
        if (path.equals("/api/auth/refresh")) {
            String username = body.optString("username");
            String expected = refreshTokens.get(username);
            if (expected == null || !expected.equals(body.optString("refresh_token"))) {
                return error(401, "invalid refresh token");
            }
            return json(200, issue(username, body.optString("device_id")));
        }
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(request, user, body);
            }
        }
        if (user == null) {
            return error(401, "not signed in");
        }
        if (path.equals("/api/shares") && method.equals("POST")) {
            return json(200, createShare(user, body));
        }
        if (path.equals("/api/shares/join") && method.equals("POST")) {
            return join(body.optString("token"));
        }
        if (path.equals("/api/peers") && method.equals("POST")) {
            JSONObject peer = new JSONObject().put("name", body.optString("name")).put("user", user).put("status", "attached");
            peers.add(peer);
            return json(200, peer);
        }
        if (path.startsWith("/api/shares/")) {
            String[] parts = path.substring("/api/shares/".length()).split("/");
            JSONObject share = shares.get(parts[0]);
            if (share == null) {
                return error(404, "no such share");
            }
            if (parts.length == 1 && method.equals("GET")) {
                return json(200, share);
            }
            if (!user.equals(share.getString("owner"))) {
                return error(403, "not the owner");
            }
            if (parts.length == 1 && method.equals("DELETE")) {
                share.put("share_status", "closed");
                System.out.println("coordinator: share " + parts[0] + " closed");
                return json(200, share);
            }
            if (parts.length == 2 && parts[1].equals("token")) {
                String token = newToken(share.getString("kind"));
                tokens.put(token, parts[0]);
                share.put("token", token);
                return json(200, share);
            }
            if (parts.length == 2 && parts[1].equals("release")) {
                share.put("relay_status", "released");
                return json(200, share);
            }
        }
        return error(404, "no route for " + method + " " + path);
    }

    private MockResponse login(JSONObject body) throws JSONException {
        String username = body.optString("username");
        String password = passwords.get(username);
        if (password == null || !password.equals(body.optString("password"))) {
            return error(401, "invalid username or password");
        }
        String device = body.optString("device_id");
        String active = devices.get(username);
        if (active != null && !active.equals(device) && !body.optBoolean("force")) {
            return error(409, "session_conflict");
        }
        return json(200, issue(username, device));
    }

    private JSONObject issue(String username, String device) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, username);
        refreshTokens.put(username, refresh);
        devices.put(username, device);
        System.out.println("coordinator: " + username + " signed in on " + device);
        return new JSONObject().put("username", username).put("display_name", username).put("device_id", device)
                .put("access_token", access).put("refresh_token", refresh)
                .put("expires_at", System.currentTimeMillis() + 3_600_000L);
    }

    private JSONObject createShare(String user, JSONObject body) throws JSONException {
        String id = UUID.randomUUID().toString().substring(0, 8);
        String kind = body.optString("kind", "usb");
        String token = newToken(kind);
        int subnet = 10 + shares.size() % 200;
        JSONObject share = new JSONObject().put("session_id", id).put("kind", kind).put("owner", user)
                .put("token", token).put("p2p_session_key", UUID.randomUUID().toString())
                .put("access_token", UUID.randomUUID().toString())
                .put("virtual_ip", "10.150." + subnet + ".1").put("peer_virtual_ip", "10.150." + subnet + ".2")
                .put("share_status", "open").put("payload", body);
        shares.put(id, share);
        tokens.put(token, id);
        System.out.println("coordinator: " + kind + " share " + id + " opened by " + user);
        return share;
    }

    /** The share for a guest's token, with the addresses seen from the guest's side. */
    private MockResponse join(String token) throws JSONException {
        String id = tokens.get(token);
        JSONObject share = id == null ? null : shares.get(id);
        if (share == null || !share.getString("share_status").equals("open")) {
            return error(404, "unknown or closed token");
        }
        JSONObject guest = new JSONObject(share.toString())
                .put("virtual_ip", share.getString("peer_virtual_ip")).put("peer_virtual_ip", share.getString("virtual_ip"));
        return json(200, guest);
    }

    private static String newToken(String kind) {
        return kind.toUpperCase() + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** One socket on a relay path. */
    private final class Member extends WebSocketListener {
        private final String path;

        Member(String path) {
            this.path = path;
        }

        private Set<WebSocket> group() {
            return groups.computeIfAbsent(path, key -> new CopyOnWriteArraySet<>());
        }

        /** The sockets this one's messages go to: the other role's end of a tunnel, else its own group. */
        private Set<WebSocket> receivers() {
            String tunnel = path.startsWith("/ws/tcp/") ? path.substring(0, path.lastIndexOf('/') + 1) : null;
            if (tunnel != null && path.endsWith("/host")) {
                return groups.getOrDefault(tunnel + "guest", Collections.emptySet());
            }
            if (tunnel != null && path.endsWith("/guest")) {
                return groups.getOrDefault(tunnel + "host", Collections.emptySet());
            }
            return group();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            group().add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (WebSocket other : receivers()) {
                if (other != webSocket) {
                    other.send(text);
                }
            }
            for (RelayHook hook : hooks) {
                try {
                    hook.onText(path, text);
                } catch (JSONException ignored) {
                    // not JSON: nothing for the hooks
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            for (WebSocket other : receivers()) {
                if (other != webSocket) {
                    other.send(bytes);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            group().remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            group().remove(webSocket);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        List<String> users = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            users.add(args[i]);
        }
        if (users.isEmpty()) {
            users.add("alice:secret");
            users.add("bob:secret");
        }
        CoordinatorStub stub = new CoordinatorStub(users.toArray(new String[0]));
        stub.chat.room("general", "General");
        System.out.println("coordinator stand-in at " + stub.start(port) + " (users " + users + ")");
        Thread.currentThread().join();
    }
}
