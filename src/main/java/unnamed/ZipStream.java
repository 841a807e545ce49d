/*
 * Pairs an Okio Buffer with a raw zlib stream: mode 1 inflates compressed bytes placed in the
 * buffer through an InflaterSource, and any other mode deflates through a DeflaterSink that writes
 * its output into the buffer. close shuts whichever stream mode selects.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import okio.Buffer;
import okio.DeflaterSink;
import okio.InflaterSource;
import okio.Okio;
import okio.Source;

public final class ZipStream implements Closeable {
    public final Buffer buffer;
    public final Object zlibState;
    public final Closeable stream;

    public final boolean nowrap;

    public final int mode;

    public ZipStream(int mode, boolean nowrap) {
        this.mode = mode;
        if(mode != 1) {
            this.nowrap = nowrap;
            buffer = new Buffer();
            // Level -1 is the default compression level, and true gives raw deflate with no zlib
            // header or checksum.
            Deflater deflaterState = new Deflater(-1, true);
            zlibState = deflaterState;
            stream = new DeflaterSink(buffer, deflaterState);
        } else {
            this.nowrap = nowrap;
            buffer = new Buffer();
            Inflater inflaterState = new Inflater(true);
            zlibState = inflaterState;
            // The buffer is wrapped as a BufferedSource so the InflaterSource pulls its compressed
            // input from it.
            stream = new InflaterSource(Okio.buffer((Source) buffer), inflaterState);
        }
    }

    @Override
    public final void close() throws IOException {
        // This must match the constructor: mode 0 holds a DeflaterSink, and mode 1 holds an InflaterSource
        // stream.
        switch(mode) {
            case 0: {
                ((DeflaterSink)stream).close();
                break;
            }
            default: {
                ((InflaterSource)stream).close();
            }
        }
    }
}
