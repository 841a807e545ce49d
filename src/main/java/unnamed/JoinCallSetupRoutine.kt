/*
 * Joins a group call: loads ICE servers onto the activity, records room id, code and call type in
 * the controller's state, then sends a JOIN_CALL signal.
 */
package unnamed

import app.nullport.endpoint.ui.CallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun joinCallSetupRoutine(
    activity: CallActivity
) {
    // Loaded on the IO dispatcher to keep it off the main thread
    activity.iceServers = withContext(Dispatchers.IO, FetchIceServersBlock(activity))

    val ctrl = activity.groupCallController
    val code = activity.roomCode
    val type = activity.callType

    // Code ab12 gives id call_ab12, used in both the state and the signal.
    val callId = "call_$code"
    ctrl.stateFlow.update {
        it.copy(
            roomId = callId,
            roomCode = code,
            callType = type
        )
    }

    ctrl.signalSender.send(
        CallSignal(callId, null, null, type, "JOIN_CALL")
    )
}
