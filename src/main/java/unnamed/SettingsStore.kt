package unnamed

/**
 * The coordinator and relay address: the code's own host unless the `nullport.server` setting
 * (a system property) points elsewhere, e.g. at the stand-in on this machine.
 */
class SettingsStore {
    companion object {
        @JvmStatic
        fun serverUrl(): String = (System.getProperty("nullport.server") ?: "https://stage.relay.example").trimEnd('/')

        /** The relay's WebSocket base: the server address with ws(s) for http(s). */
        @JvmStatic
        fun relayUrl(): String = serverUrl().replaceFirst("http", "ws")
    }
}
