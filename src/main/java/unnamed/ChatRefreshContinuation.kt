/*
 * Loads a room's messages on the IO dispatcher, replaces the adapter's list and redraws it, then
 * scrolls to the latest message. Afterwards it calls ReloadMessagesFn on IO and ignores the
 * result.
 */
package unnamed

import androidx.recyclerview.widget.RecyclerView

import app.nullport.endpoint.ui.ChatRoomActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun ChatRoomActivity.refreshChatMessages(recycler: RecyclerView) {
    val adapter = adapter
    val client = chatClient
    val code = roomCode

    val newMessages = withContext(Dispatchers.IO) { FetchMessagesFn(client, code) }
    // Runs after withContext returns, back on the caller's dispatcher, so the adapter list is only
    // changed there.
    adapter.messages.clear()
    adapter.messages.addAll(newMessages)
    adapter.notifyDataSetChanged()

    scrollToLatest(recycler)

    // Reads chatClient and roomCode again after the suspensions, so values changed in the meantime
    // are the ones used.
    val chatClientAgain = chatClient
    val roomCodeAgain = roomCode
    withContext(Dispatchers.IO) { ReloadMessagesFn(chatClientAgain, roomCodeAgain) }
}
