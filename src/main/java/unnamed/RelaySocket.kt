package unnamed

import okhttp3.WebSocket

/** An OkHttp WebSocket to the relay, under the name the app uses. */
class RelaySocket(socket: WebSocket) : WebSocket by socket
