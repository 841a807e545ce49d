package unnamed;

/** The recovery step CallMediaEngine.onIceConnectionChange takes for a peer. */
public enum Action {
    NONE, ABANDON, RESTART_ICE, SCHEDULE_RECOVERY
}
