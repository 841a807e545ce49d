package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A screen guest's end of the relay path: frames arriving from the host are applied to the
 * controller on the main thread, and the controller's input events go out on the same session.
 */
class ViewerCallback(path: String, accessToken: String?) : WebSocketListener(), EventSink {
    private val mainHandler = Handler(Looper.getMainLooper())
    val session = PeerSession(path, accessToken, this)

    @Volatile
    var controller: RemoteScreenController? = null

    override fun send(text: String) {
        session.send(text)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        mainHandler.post {
            try {
                controller?.applyFrame(JSONObject(text))
            } catch (e: Exception) {
                Log.w("NullPortScreen", "Dropped a frame: ${e.message}")
            }
        }
    }
}
