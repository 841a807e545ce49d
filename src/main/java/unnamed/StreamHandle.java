package unnamed;

import okhttp3.internal.http2.ErrorCode;

/** A stream on a connection; closeLater records why it is to be closed, the first reason winning. */
public class StreamHandle {
    public final ConnectionState owner;
    public ErrorCode closeReason;

    public StreamHandle(ConnectionState owner) {
        this.owner = owner;
    }

    public synchronized void closeLater(ErrorCode reason) {
        if (closeReason == null) {
            closeReason = reason;
        }
    }
}
