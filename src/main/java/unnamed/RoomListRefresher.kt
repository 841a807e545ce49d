package unnamed

import android.util.Log
import android.view.View
import android.widget.TextView
import app.nullport.endpoint.ui.RoomListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/** Fetches the rooms into the list; the empty text shows when there are none or they cannot be fetched. */
suspend fun RoomListActivity.refreshRooms(emptyView: TextView) {
    val rooms = try {
        withContext(Dispatchers.IO) { chatClient.fetchRooms() }
    } catch (e: IOException) {
        Log.w(ChatClient.TAG, "Rooms not fetched: ${e.message}")
        emptyView.visibility = View.VISIBLE
        return
    }
    adapter.submit(rooms)
    emptyView.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
}
