/*
 * Text watcher that runs EmojiCompat over the characters just typed into an EditText.
 * onTextChanged acts only when all of these hold: the view is outside layout-editor preview, the
 * watcher is enabled, EmojiCompat is configured or forced, the edit did not shrink the text, and
 * the text is Spannable. If the emoji data has loaded, it processes the changed range in place. If
 * not, it registers a single reused init callback. processEditText is the static counterpart: once
 * loading has succeeded, it processes the whole editable and restores the selection.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public final boolean forceEnabled;
    public boolean enabled;
    public EmojiInitCallback initCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        // With forceEnabled false, EmojiCompat.isConfigured() alone decides whether the watcher
        // does anything.
        this.forceEnabled = false;
        this.enabled = true;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, final int start, int before, final int count) {
        // before <= count skips edits that remove more than they add; for example, deleting 3
        // characters and inserting 0 gives before 3 and count 0, so nothing runs.
        if (!this.editText.isInEditMode() && this.enabled && (this.forceEnabled || EmojiCompat.isConfigured()) && before <= count && s instanceof Spannable) {
            int loadState = EmojiCompat.get().getLoadState();
            // A loaded EmojiCompat processes the changed range now; while it is loading or not yet
            // started, a callback is registered instead.
            // For example, start 5 and count 2 process [5, 7).
            if (loadState == EmojiCompat.LOAD_STATE_LOADING || loadState == EmojiCompat.LOAD_STATE_SUCCEEDED || loadState == EmojiCompat.LOAD_STATE_DEFAULT) {
                final Spannable charSequence = (Spannable) s;
                if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                    EmojiCompat.get().process(charSequence, start, start + count);
                    return;
                }
                EmojiCompat manager = EmojiCompat.get();
                // The callback is created once and reused on later registrations instead of
                // building a new one per keystroke.
                if (this.initCallback == null) {
                    this.initCallback = new EmojiInitCallback(this.editText);
                }
                manager.registerInitCallback(this.initCallback);
            }
        }
    }

    public void afterTextChanged(Editable s) {
    }

    public static void processEditText(EditText editText, int loadState) {
        // Acts only once the emoji data has loaded.
        if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            // A detached view or a null editText is left untouched.
            if (editText != null && editText.isAttachedToWindow()) {
                Editable editable = editText.getEditableText();
                int selectionStart = Selection.getSelectionStart(editable);
                int selectionEnd = Selection.getSelectionEnd(editable);
                EmojiCompat manager = EmojiCompat.get();
                // Processing the whole text may replace spans and disturb the cursor, so the
                // selection read beforehand is put back afterwards.
                manager.process(editable, 0, editable == null ? 0 : editable.length());
                // Both ends known restores the range, and one known end restores a cursor there. A
                // negative value means no selection, and that end is not reapplied.
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionStart, selectionEnd);
                } else if (selectionStart >= 0) {
                    Selection.setSelection(editable, selectionStart);
                } else if (selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionEnd);
                }
            }
        }
    }
}
