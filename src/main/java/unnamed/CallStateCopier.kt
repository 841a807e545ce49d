package unnamed

/**
 * The shared state of one call: the call (roomId, "call_<room>"), its room and type, this member's
 * hand, mute and forced-mute flags, the participants by key and the peers whose connection is being
 * recovered.
 */
data class CallStateCopier(
    @JvmField val roomId: String? = null,
    @JvmField val roomCode: String? = null,
    @JvmField val callType: String = "AUDIO",
    @JvmField val handRaised: Boolean = false,
    @JvmField val muted: Boolean = false,
    @JvmField val userId: String? = null,
    @JvmField val participants: Map<String, ParticipantState> = emptyMap(),
    @JvmField val pendingPeers: Set<String> = emptySet(),
    @JvmField val forceMuted: Boolean = false,
) {
    companion object {
        /** The Java callers' copy: a set bit in mask keeps that property (bit 5, userId, is always kept). */
        @JvmStatic
        fun copy(
            state: CallStateCopier, roomId: String?, roomCode: String?, callType: String?, handRaised: Boolean, muted: Boolean,
            participants: Map<String, ParticipantState>?, pendingPeers: Set<String>?, forceMuted: Boolean, mask: Int,
        ): CallStateCopier = CallStateCopier(
            if (mask and 1 != 0) state.roomId else roomId,
            if (mask and 2 != 0) state.roomCode else roomCode,
            if (mask and 4 != 0 || callType == null) state.callType else callType,
            if (mask and 8 != 0) state.handRaised else handRaised,
            if (mask and 16 != 0) state.muted else muted,
            state.userId,
            if (mask and 64 != 0 || participants == null) state.participants else participants,
            if (mask and 128 != 0 || pendingPeers == null) state.pendingPeers else pendingPeers,
            if (mask and 256 != 0) state.forceMuted else forceMuted,
        )
    }
}

/** One participant as the roster shows it. */
data class ParticipantState(
    @JvmField val userId: String,
    @JvmField val status: String,
    @JvmField val muted: Boolean,
    @JvmField val forceMuted: Boolean,
    @JvmField val handRaised: Boolean,
) {
    companion object {
        /** The Java callers' copy: bit 2 of mask keeps muted, bit 4 keeps handRaised. */
        @JvmStatic
        fun copy(state: ParticipantState, muted: Boolean, handRaised: Boolean, mask: Int) = state.copy(
            muted = if (mask and 4 != 0) state.muted else muted,
            handRaised = if (mask and 16 != 0) state.handRaised else handRaised,
        )
    }
}
