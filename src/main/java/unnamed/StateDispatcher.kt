package unnamed

import android.content.Intent
import android.util.Log
import app.nullport.endpoint.ui.ChatRoomActivity
import app.nullport.endpoint.ui.RoomListActivity
import org.json.JSONObject

/** A state callback whose kind fixes what target is and what is done with the state. */
class StateDispatcher(val target: Any, val kind: Int) : (Any?) -> Unit {
    override fun invoke(state: Any?) {
        when (kind) {
            // The share service's relay: its state goes to the service's log.
            1 -> Log.i("NullPortService", "Share relay: $state")
            // A room row was clicked: open the room, titled with its name.
            2 -> {
                val activity = target as RoomListActivity
                val room = state as JSONObject
                val code = room.optString("code")
                activity.startActivity(Intent(activity, ChatRoomActivity::class.java)
                    .putExtra("extra_room_code", code).putExtra("extra_room_display_name", room.optString("name", code)))
            }
        }
    }
}
