/*
 * A mutable record for one HTTP/2 connection. ConnectionTask writes ping frames through writer,
 * and the ping and pong counts and the pong deadline start at zero.
 */
package unnamed;

import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.http2.Http2Writer;

/** A connection's name, frame writer, write queue and ping counts. */
public class ConnectionState {
    public final String name;
    public final Http2Writer writer;
    public final TaskQueue writerQueue;
    public long pingsSent;
    public long pongsReceived;
    public long pongDeadline;

    public ConnectionState(String name, Http2Writer writer, TaskQueue writerQueue) {
        this.name = name;
        this.writer = writer;
        this.writerQueue = writerQueue;
    }
}
