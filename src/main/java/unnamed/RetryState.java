package unnamed;

/** ICE restarts tried so far for a peer, and whether a recovery is under way. */
public final class RetryState {
    public final int attempts;
    public final boolean recovering;

    public RetryState(int attempts, boolean recovering) {
        this.attempts = attempts;
        this.recovering = recovering;
    }
}
