package unnamed;

/** A peer's ICE state as the recovery rules in CallMediaEngine.onIceConnectionChange read it (by ordinal). */
public enum IceStatus {
    NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED
}
