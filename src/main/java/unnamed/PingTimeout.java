/*
 * okio timeout for one stream. When it fires, it cancels the stream and may queue a ping on the
 * owning connection's writer queue. A new ping is queued only when every earlier ping has been
 * answered, and each one sets a pong deadline one second ahead.
 */
package unnamed;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.internal.http2.ErrorCode;
import okio.AsyncTimeout;

public final class PingTimeout extends AsyncTimeout {
    public final StreamHandle connection;

    public PingTimeout(StreamHandle connection) {
        this.connection = connection;
    }

    @Override
    public final void timedOut() {
        this.connection.closeLater(ErrorCode.CANCEL);
        ConnectionState state = this.connection.owner;

        synchronized (state) {
            // Fewer pongs than pings means a ping is still unanswered, so no second one is queued;
            // for example, 3 sent and 2 received returns here.
            if (state.pongsReceived < state.pingsSent) {
                return;
            }

            state.pingsSent++;
            // 1000000000 nanoseconds is one second from now.
            state.pongDeadline = System.nanoTime() + 1000000000;
        }
        // The task is scheduled after the lock is released, with no delay.
        state.writerQueue.schedule(new ConnectionTask(2, state, (state.name + " ping")), 0);
    }

    @Override
    public final IOException newTimeoutException(IOException cause) {
        SocketTimeoutException ste = new SocketTimeoutException("timeout");
        if (cause != null) {
            ste.initCause(cause);
        }
        return ste;
    }

    public final void checkTimeout() {
        // exit() reports whether the timeout fired while entered. If it did, the
        // SocketTimeoutException is thrown without a checked declaration.
        if (exit()) {
            throw PingTimeout.<RuntimeException>sneakyThrow(newTimeoutException(null));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
