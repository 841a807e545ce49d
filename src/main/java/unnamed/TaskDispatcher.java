package unnamed;

import android.widget.TextView;

import app.nullport.endpoint.R;
import app.nullport.endpoint.ui.RoomListActivity;

import kotlin.coroutines.Continuation;

/** One Runnable for several owners; kind selects the branch and fixes the type of target. */
public final class TaskDispatcher implements Runnable {
    public final Object target;
    public final int kind;

    public TaskDispatcher(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: {
                // A finger held still past the long-press timeout: a right click where it went down.
                RemoteScreenController controller = (RemoteScreenController) target;
                if (!controller.longPressArmed || controller.dragging || !controller.controlActive) break;
                controller.longPressArmed = false;
                TouchPoint point = controller.mapToFrame(controller.downX, controller.downY);
                if (point != null) {
                    controller.sendPointer("MOUSE_DOWN", "right", point);
                    controller.sendPointer("MOUSE_UP", "right", point);
                }
                break;
            }
            case 11: {
                // A chat event arrived: fetch the room list again.
                RoomListActivity activity = (RoomListActivity) target;
                TextView empty = activity.findViewById(R.id.room_list_empty);
                RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(activity), null,
                        (scope, cont) -> RoomListRefresherKt.refreshRooms(activity, empty, (Continuation) cont), 3);
                break;
            }
        }
    }
}
