/*
 * Rows live in items, which submit replaces wholesale, and each row is a plain TextView built in
 * code; binding sets the label and a listener that captures the bound item, so a click reports
 * what that row showed.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A list of one-line rows (chat rooms, call participants); a click hands the row's item to onClick. */
public final class TextRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ArrayList<Object> items = new ArrayList<>();
    public final Function1<Object, ?> onClick;

    public TextRowAdapter() {
        this(null);
    }

    public TextRowAdapter(Function1<Object, ?> onClick) {
        this.onClick = onClick;
    }

    public final void submit(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        // Every visible row is rebound, since submit tracks no per-item changes.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(32, 32, 32, 32);
        row.setTextSize(18f);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        ((TextView) holder.itemView).setText(label(item));
        // The null case also clears a listener left from the row's previous item when views are
        // recycled.
        holder.itemView.setOnClickListener(onClick == null ? null : v -> onClick.invoke(item));
    }

    private static String label(Object item) {
        if (item instanceof JSONObject) {
            JSONObject room = (JSONObject) item;
            // A room with no name shows its code, e.g. {"code":"ab12"} shows ab12; any other item
            // shows its toString, or "null" for null.
            return room.optString("name", room.optString("code"));
        }
        return String.valueOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
