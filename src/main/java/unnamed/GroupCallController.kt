package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.EglBase

/** Holds one call: its shared state, the room's allowed senders, the peer connections and the signaling. */
class GroupCallController(context: Context, eglBase: EglBase, @JvmField val signalSender: SignalingClient) {
    @JvmField
    val stateFlow = MutableStateFlow(CallStateCopier())

    @JvmField
    val roster = ParticipantTags()

    @JvmField
    val media = CallMediaEngine(context, eglBase, this)

    /** Adds a member to the participants, as ACTIVE, unless already there. */
    fun trackParticipant(peerKey: String) {
        stateFlow.update {
            if (peerKey in it.participants) it
            else it.copy(participants = it.participants + (peerKey to ParticipantState(peerKey, "ACTIVE", false, false, false)))
        }
    }

    /**
     * Tells the call about this member's hand or mute change; a mute change also turns the local
     * audio track off or on and goes to the screen.
     */
    fun publishEvent(type: String) {
        val state = stateFlow.value
        signalSender.send(CallSignal(state.roomId, null, state.userId, state.callType, type))
        if (type == "SELF_MUTED" || type == "SELF_UNMUTED") {
            media.audioTrack?.setEnabled(type == "SELF_UNMUTED")
            signalSender.listener.onMuteChanged(type == "SELF_MUTED")
        }
    }

    /** A peer whose connection could not be recovered leaves the participants. */
    fun onPeerAbandoned(peerKey: String) {
        stateFlow.update { it.copy(participants = it.participants - peerKey, pendingPeers = it.pendingPeers - peerKey) }
    }
}

/** The allowed senders of each call, by call id, once a signal has listed them. */
class ParticipantTags {
    @JvmField
    val tags = HashMap<String, Set<String>>()
}
