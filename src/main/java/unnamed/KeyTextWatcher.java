package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

// Forwards every character typed into the watched field to the host as a
// KEY_DOWN/KEY_UP pair, then clears the field so it never accumulates text.
public final class KeyTextWatcher implements TextWatcher {
    public final RemoteScreenController controller;

    public KeyTextWatcher(RemoteScreenController controller) {
        this.controller = controller;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // count is the number of new characters. Deletions, including the one caused by clear()
        // below, have count 0 and send nothing.
        if (count <= 0 || s == null) return;

        String fragment = s.subSequence(start, start + count).toString();
        RemoteScreenController controller = this.controller;

        // Control not active (or nothing typed): drop it.
        if (!controller.controlActive || fragment.length() == 0) return;

        int index = 0;
        int length = fragment.length();
        while (index < length) {
            char character = fragment.charAt(index);
            String keyString = String.valueOf(character);

            String code;
            // '{' follows 'z', so this is a..z. For example 'q' gives "KeyQ".
            if ('a' <= character && character < '{') {
                code = "Key" + Character.toUpperCase(character);
            } else if ('A' <= character && character < '[') {
                code = "Key" + Character.toUpperCase(character);
            } else if ('0' <= character && character < ':') {
                code = "Digit" + character;
            } else if (character == ' ') {
                code = "Space";
            } else if (character == '\n') {
                code = "Enter";
            } else if (character == '\t') {
                code = "Tab";
            } else {
                // Punctuation and other characters use the character itself as the code.
                code = keyString;
            }

            // Display key is the char itself; code is the DOM KeyboardEvent.code.
            controller.sendKey(keyString, code);
            index++;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Wipe the field so it never accumulates text while forwarding.
        // Text is delivered to the host via KEY_DOWN/KEY_UP above.
        if (s != null && s.length() != 0) s.clear();
    }
}
