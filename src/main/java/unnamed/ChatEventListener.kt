package unnamed

import org.json.JSONObject

/** Receives the events of the chat-event WebSocket: the event type, its room code and the whole event. */
interface ChatEventListener {
    fun onChatEvent(eventType: String, roomId: String, data: JSONObject)
}
