package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Turns touches on the screen view into the host's mouse: a tap is a left click, a finger moved
// past the slop drags with the left button, a finger held still is a right click (longPressTask)
// and two fingers scroll.
public final class TouchListener implements View.OnTouchListener {
    public final RemoteScreenController controller;
    public final int kind;

    public TouchListener(RemoteScreenController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        RemoteScreenController c = controller;
        if (!c.controlActive) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.requestFocus();
                c.downX = x;
                c.downY = y;
                c.lastX = x;
                c.lastY = y;
                c.dragging = false;
                c.scrolling = false;
                c.longPressArmed = true;
                c.mainHandler.postDelayed(c.longPressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                c.mainHandler.removeCallbacks(c.longPressTask);
                c.longPressArmed = false;
                c.scrolling = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (c.scrolling) {
                    c.sendScroll(c.lastX - x, c.lastY - y);
                } else if (c.dragging || Math.hypot(x - c.downX, y - c.downY) > c.tapSlop) {
                    if (!c.dragging) {
                        c.mainHandler.removeCallbacks(c.longPressTask);
                        c.longPressArmed = false;
                        c.dragging = true;
                        TouchPoint start = c.mapToFrame(c.downX, c.downY);
                        if (start != null) {
                            c.sendPointer("MOUSE_DOWN", "left", start);
                            c.buttonDown = true;
                        }
                    }
                    TouchPoint point = c.mapToFrame(x, y);
                    if (point != null) c.sendPointer("MOUSE_MOVE", null, point);
                }
                c.lastX = x;
                c.lastY = y;
                return true;
            case MotionEvent.ACTION_UP: {
                c.mainHandler.removeCallbacks(c.longPressTask);
                TouchPoint point = c.mapToFrame(x, y);
                if (c.buttonDown) {
                    c.sendPointer("MOUSE_UP", "left", point);
                    c.buttonDown = false;
                } else if (c.longPressArmed && point != null) {
                    c.sendPointer("MOUSE_DOWN", "left", point);
                    c.sendPointer("MOUSE_UP", "left", point);
                }
                c.longPressArmed = false;
                c.dragging = false;
                c.scrolling = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                c.releaseKeys();
                c.scrolling = false;
                return true;
            default:
                return true;
        }
    }
}
