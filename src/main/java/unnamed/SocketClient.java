package unnamed;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;

/** OkHttp's client under the name the app uses: an OkHttpClient built from a {@link HttpClientBuilder}. */
public class SocketClient extends OkHttpClient {
    public SocketClient(HttpClientBuilder builder) {
        super(builder.builder);
    }

    public SocketClient() {
        this(new HttpClientBuilder());
    }

    /** Opens a WebSocket for the request; the listener gets its events. */
    public RelaySocket openSocket(Request request, WebSocketListener listener) {
        return new RelaySocket(newWebSocket(request, listener));
    }
}
