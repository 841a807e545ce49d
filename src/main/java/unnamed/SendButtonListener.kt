/*
 * Sends from the activity's lifecycle scope, so the coroutine is cancelled with the activity; only
 * the network call runs on the IO dispatcher, and the field and toast are handled back on the main
 * thread.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.nullport.endpoint.ui.ChatRoomActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/** The chat room's send button: posts the typed text to the room, then shows the room's history again. */
class SendButtonListener(
    private val input: EditText,
    private val activity: ChatRoomActivity,
    private val recycler: RecyclerView,
    kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val text = input.text.toString().trim()
        // Whitespace-only input sends nothing and leaves the field untouched.
        if (text.isEmpty()) return
        input.setText("")
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { activity.chatClient.sendMessage(activity.roomCode, text) }
            } catch (e: IOException) {
                // On an IOException the text goes back into the field and no refresh follows.
                input.setText(text)
                Toast.makeText(activity, e.message ?: "Message not sent", Toast.LENGTH_SHORT).show()
                return@launch
            }
            activity.refreshChatMessages(recycler)
        }
    }
}
