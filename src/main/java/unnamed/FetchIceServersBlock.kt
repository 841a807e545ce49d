package unnamed

import app.nullport.endpoint.ui.CallActivity
import kotlinx.coroutines.CoroutineScope
import org.webrtc.PeerConnection

/** Loads the call's ICE servers from the coordinator; without a session or an answer the screen's own list stays. */
class FetchIceServersBlock(private val activity: CallActivity) : suspend (CoroutineScope) -> List<*> {
    override suspend fun invoke(scope: CoroutineScope): List<*> {
        val session = activity.sessionStore.currentSession() ?: return activity.iceServers
        val json = runCatching { CoordinatorClient(session).fetchJson(session, "/api/calls/ice-servers") }.getOrNull()
        val servers = json?.optJSONArray("ice_servers") ?: return activity.iceServers
        val list = (0 until servers.length()).mapNotNull { i ->
            servers.optJSONObject(i)?.optString("urls")?.takeIf { it.isNotEmpty() }?.let {
                PeerConnection.IceServer.builder(it).createIceServer()
            }
        }
        return list.ifEmpty { activity.iceServers }
    }
}
