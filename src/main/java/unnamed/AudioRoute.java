package unnamed;

/** Where call audio plays; CallControlClickListener switches on the ordinal. */
public enum AudioRoute {
    EARPIECE, SPEAKER, BLUETOOTH_SCO, WIRED_HEADSET
}
