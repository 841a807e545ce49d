package unnamed

/** Gets the signals a SignalingClient receives (on the main thread) and this member's mute changes. */
interface CallSignalListener {
    fun handleSignal(signal: CallSignal)

    fun onMuteChanged(muted: Boolean)
}
