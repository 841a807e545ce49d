package unnamed

/** Where RemoteScreenController sends its input events (JSON text) for the host. */
interface EventSink {
    fun send(text: String)
}
