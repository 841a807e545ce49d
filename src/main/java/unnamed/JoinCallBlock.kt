package unnamed

import app.nullport.endpoint.ui.CallActivity
import kotlinx.coroutines.CoroutineScope

/** While the call screen is started: shows each new call state's participants in the roster. */
class JoinCallBlock(private val activity: CallActivity, private val roster: TextRowAdapter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.groupCallController.stateFlow.collect { state ->
            roster.submit(state.participants.values.map {
                it.userId + (if (it.userId in state.pendingPeers) " (reconnecting)" else "") +
                    (if (it.muted) " · muted" else "") + (if (it.handRaised) " · hand raised" else "")
            })
        }
    }
}
