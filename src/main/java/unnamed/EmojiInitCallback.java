package unnamed;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/** Once the emoji data has loaded, processes the text the edit text already holds. */
public final class EmojiInitCallback extends EmojiCompat.InitCallback {
    public final EditText editText;

    public EmojiInitCallback(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onInitialized() {
        EmojiTextWatcher.processEditText(editText, EmojiCompat.LOAD_STATE_SUCCEEDED);
    }
}
