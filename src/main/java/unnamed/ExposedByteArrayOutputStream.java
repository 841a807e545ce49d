/*
 * Byte stream whose getBuffer returns the internal array itself, not a copy; only the first size()
 * bytes hold written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public final byte[] getBuffer() {
        byte[] bArr = this.buf;
        RuntimeHelpers.checkNotNullExpressionValue(bArr, "buf");
        return bArr;
    }

    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }
}
