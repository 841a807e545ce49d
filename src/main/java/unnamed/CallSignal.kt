package unnamed

import org.json.JSONArray
import org.json.JSONObject

/**
 * One call-signaling message. roomId names the call ("call_<room>"), peerId the member it is meant
 * for (null: every member), sender the member who sent it, type what it says (JOIN_CALL, OFFER,
 * ANSWER, ICE, HAND_*, SELF_*, LEAVE_CALL, HANGUP, RINGING), roomCode the chat room it belongs to
 * and participants the room's members when the signal lists them.
 */
data class CallSignal(
    @JvmField val roomId: String?,
    @JvmField val peerId: String?,
    @JvmField val sender: String?,
    @JvmField val callType: String,
    @JvmField val type: String,
    @JvmField val payload: JSONObject = JSONObject(),
    @JvmField val roomCode: String? = null,
    @JvmField val participants: List<String> = emptyList(),
) {
    /** The form the Java callers use: bit 5 of mask leaves the payload at its default. */
    constructor(roomId: String?, peerId: String?, sender: String?, callType: String?, type: String, payload: JSONObject?, mask: Int) :
        this(roomId, peerId, sender, callType ?: "AUDIO", type, if ((mask and 32) != 0 || payload == null) JSONObject() else payload)

    fun toJson(): JSONObject = JSONObject()
        .put("room_id", roomId).put("peer_id", peerId).put("sender", sender).put("call_type", callType)
        .put("type", type).put("payload", payload).put("room_code", roomCode).put("participants", JSONArray(participants))

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): CallSignal {
            val names = json.optJSONArray("participants") ?: JSONArray()
            return CallSignal(
                json.optString("room_id").ifEmpty { null },
                json.optString("peer_id").ifEmpty { null },
                json.optString("sender").ifEmpty { null },
                json.optString("call_type").ifEmpty { "AUDIO" },
                json.getString("type"),
                json.optJSONObject("payload") ?: JSONObject(),
                json.optString("room_code").ifEmpty { null },
                List(names.length()) { names.getString(it) },
            )
        }
    }
}
