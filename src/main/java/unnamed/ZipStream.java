package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ZipStream implements Closeable {
    public final a4 buffer;
    public final Object zlibState;
    public final Closeable stream;

    public final boolean nowrap;

    public final int mode;

    /**
     * Mode 1 inflates and any other mode deflates. Both always use raw streams without a zlib
     * header, whatever nowrap says.
     */
    public ZipStream(int mode, boolean nowrap) {
        this.mode = mode;
        if(mode != 1) {
            this.nowrap = nowrap;
            buffer = new a4();
            Deflater deflaterState = new Deflater(-1, true);
            zlibState = deflaterState;
            stream = new ee(buffer, deflaterState);
        } else {
            this.nowrap = nowrap;
            buffer = new a4();
            Inflater inflaterState = new Inflater(true);
            zlibState = inflaterState;
            stream = new Xe(new lm(buffer), inflaterState);
        }
    }

    @Override
    public final void close() throws IOException {
        // This must match the constructor: mode 0 holds an ee stream, and mode 1 holds an Xe
        // stream.
        switch(mode) {
            case 0: {
                ((ee)stream).close();
                break;
            }
            default: {
                ((Xe)stream).close();
            }
        }
    }
}
