/*
 * All gesture state lives on the shared controller, so this listener and the long-press task
 * posted on its mainHandler read and clear the same flags. While control is active, every event
 * returns true so the view keeps receiving the gesture, and a point mapToFrame cannot map skips
 * clicks, the drag start and moves.
 */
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
        // Returning false while control is off leaves the touch to the view's normal handling.
        if (!controller.controlActive) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.requestFocus();
                controller.downX = x;
                controller.downY = y;
                controller.lastX = x;
                controller.lastY = y;
                controller.dragging = false;
                controller.scrolling = false;
                controller.longPressArmed = true;
                // The timer starts on every down; a second finger, a drag start and the lift
                // remove it, and the task itself checks longPressArmed.
                controller.mainHandler.postDelayed(controller.longPressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                controller.mainHandler.removeCallbacks(controller.longPressTask);
                controller.longPressArmed = false;
                // From here the gesture only scrolls, and the lift sends no tap because
                // longPressArmed is cleared.
                controller.scrolling = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (controller.scrolling) {
                    // Deltas are last minus current, e.g. a finger moving from y 300 to 280 sends
                    // dy 20.
                    controller.sendScroll(controller.lastX - x, controller.lastY - y);
                } else if (controller.dragging || Math.hypot(x - controller.downX, y - controller.downY) > controller.tapSlop) {
                    if (!controller.dragging) {
                        controller.mainHandler.removeCallbacks(controller.longPressTask);
                        controller.longPressArmed = false;
                        controller.dragging = true;
                        TouchPoint start = controller.mapToFrame(controller.downX, controller.downY);
                        if (start != null) {
                            controller.sendPointer("MOUSE_DOWN", "left", start);
                            // buttonDown is set only when the press was sent, so the release on
                            // lift always pairs with it.
                            controller.buttonDown = true;
                        }
                    }
                    TouchPoint point = controller.mapToFrame(x, y);
                    if (point != null) controller.sendPointer("MOUSE_MOVE", null, point);
                }
                controller.lastX = x;
                controller.lastY = y;
                return true;
            case MotionEvent.ACTION_UP: {
                controller.mainHandler.removeCallbacks(controller.longPressTask);
                TouchPoint point = controller.mapToFrame(x, y);
                if (controller.buttonDown) {
                    controller.sendPointer("MOUSE_UP", "left", point);
                    controller.buttonDown = false;
                } else if (controller.longPressArmed && point != null) {
                    controller.sendPointer("MOUSE_DOWN", "left", point);
                    controller.sendPointer("MOUSE_UP", "left", point);
                }
                controller.longPressArmed = false;
                controller.dragging = false;
                controller.scrolling = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cleanup after a cancelled gesture is left to the controller's releaseKeys.
                controller.releaseKeys();
                controller.scrolling = false;
                return true;
            default:
                return true;
        }
    }
}
