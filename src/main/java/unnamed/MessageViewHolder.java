/*
 * Holds a message row's sender and body text views, looked up once per item view so that binding
 * does not repeat findViewById.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.nullport.endpoint.R;

public final class MessageViewHolder extends ViewHolder {

    public final TextView senderView;

    public final TextView bodyView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        View findViewById = itemView.findViewById(R.id.message_sender);
        // A view that is not a TextView fails with ClassCastException here.
        this.senderView = (TextView) findViewById;
        View findViewById2 = itemView.findViewById(R.id.message_body);
        this.bodyView = (TextView) findViewById2;
    }
}
