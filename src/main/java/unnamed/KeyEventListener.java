/*
 * Turns hardware key presses on a view into KEY_DOWN and KEY_UP messages for the controller, but
 * only while its control is active. Modifier keys only flip flags on the controller. onKey filters
 * the event and maps other keys through codeOf. Each down key is recorded in the controller's
 * pressedKeys, so the matching up sends the same key text. Keys codeOf does not know, and every
 * event while control is off, are returned unhandled so the view treats them itself.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

// Sends a hardware key pressed on the screen view as KEY_DOWN and, when released, KEY_UP with the
// DOM KeyboardEvent key and code. Held keys are kept in pressedKeys so releaseKeys() can let them
// go; Ctrl, Shift and Alt only set the modifier state.
public final class KeyEventListener implements View.OnKeyListener {
    public final RemoteScreenController controller;
    public final int kind;

    public KeyEventListener(RemoteScreenController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int action = event.getAction();
        // Returning false leaves the event to the view's default handling; ACTION_MULTIPLE and any
        // action other than down or up are passed on the same way.
        if (!controller.controlActive || (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)) return false;
        boolean down = action == KeyEvent.ACTION_DOWN;
        // Modifiers send nothing themselves: the flag is set on down and cleared on up, and
        // returning true consumes the event. Left and right keys share one flag, so releasing
        // either side clears it even while the other is still held.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                controller.ctrlDown = down;
                return true;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                controller.shiftDown = down;
                return true;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                controller.altDown = down;
                return true;
        }
        String code = codeOf(keyCode);
        if (code == null) return false;
        if (down) {
            int unicode = event.getUnicodeChar();
            // The space bar gives a single space. A printable character gives itself, since
            // getUnicodeChar applies the event's Shift state, so Shift+A gives "A". Keys with no
            // printable character fall back to their code name: Enter yields a control code below
            // ' ', so its key is "Enter".
            String key = keyCode == KeyEvent.KEYCODE_SPACE ? " " : unicode > ' ' ? String.valueOf((char) unicode) : code;
            // Storing the key text lets the up event send exactly what the down sent, even if the
            // modifiers changed in between.
            controller.pressedKeys.put(keyCode, key);
            controller.sendKeyEvent("KEY_DOWN", key, code);
        } else {
            // An up with no recorded down, such as a key pressed before control became active,
            // sends nothing but is still consumed.
            Object key = controller.pressedKeys.remove(keyCode);
            if (key != null) controller.sendKeyEvent("KEY_UP", (String) key, code);
        }
        return true;
    }

    // The DOM KeyboardEvent.code of an Android key code, or null for keys the host is not sent.
    public static String codeOf(int keyCode) {
        // Relies on KEYCODE_A..Z and KEYCODE_0..9 being consecutive: KEYCODE_C is two past
        // KEYCODE_A, giving "KeyC", and KEYCODE_7 gives "Digit7".
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return "Key" + (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return "Digit" + (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE: return "Space";
            case KeyEvent.KEYCODE_ENTER: return "Enter";
            case KeyEvent.KEYCODE_TAB: return "Tab";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_MOVE_HOME: return "Home";
            case KeyEvent.KEYCODE_MOVE_END: return "End";
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            default: return null;
        }
    }
}
