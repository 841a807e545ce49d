/*
 * One shared instance serves every caller; each callback ignores its argument, so successes and
 * failures alike pass without a trace.
 */
package unnamed;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** An SdpObserver for descriptions whose outcome nobody waits for. */
public enum SilentSdpObserver implements SdpObserver {
    INSTANCE;

    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
