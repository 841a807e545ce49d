package unnamed;

import java.io.IOException;

import okhttp3.internal.concurrent.Task;

/** Writes one ping frame carrying payload on the connection; a failed write is dropped. */
public final class ConnectionTask extends Task {
    public final int payload;
    public final ConnectionState connection;

    public ConnectionTask(int payload, ConnectionState connection, String name) {
        super(name, true);
        this.payload = payload;
        this.connection = connection;
    }

    @Override
    public long runOnce() {
        try {
            connection.writer.ping(false, payload, 0);
        } catch (IOException ignored) {
        }
        return -1L;
    }
}
