/*
 * Backs a RecyclerView with a chat message list. Each row is inflated from item_chat_message
 * without attaching it to the parent, then filled with one message's sender and text.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.nullport.endpoint.R;

import java.util.ArrayList;

/** The messages of a chat room, one item_chat_message row each. */
public final class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    /**
     * The adapter keeps the caller's list itself, not a copy, so changes to it appear only after
     * the adapter is notified.
     */
    public final ArrayList<ChatMessage> messages;

    public ChatAdapter(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // RecyclerView passes positions below getItemCount(), which is messages.size().
        ChatMessage message = messages.get(position);
        holder.senderView.setText(message.sender);
        holder.bodyView.setText(message.text);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
