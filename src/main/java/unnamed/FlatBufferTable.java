/*
 * Base for reading one table from a FlatBuffers-style ByteBuffer. __reset records the table
 * offset, finds its vtable by subtracting the int stored there (a table at 100 holding 20 puts the
 * vtable at 80) and reads the vtable length from its first short. __offset(i) returns the short at
 * byte i of the vtable, or 0 when i lies past its end; a null buffer zeros all three fields.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class FlatBufferTable {
    public Object buffer;
    public int position;
    public int offset = 0;
    public int vtableLength = 0;

    public FlatBufferTable() {
        if (SlotPool.shared == null) {
            SlotPool.shared = new SlotPool();
        }
    }

    public final int __offset(int i) {
        if (i < this.vtableLength) {
            return ((ByteBuffer) this.buffer).getShort(i + this.position);
        }
        return 0;
    }

    public final void __reset(int i, ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
        if (byteBuffer != null) {
            this.offset = i;
            int i2 = i - byteBuffer.getInt(i);
            this.position = i2;
            this.vtableLength = ((ByteBuffer) this.buffer).getShort(i2);
        } else {
            this.offset = 0;
            this.position = 0;
            this.vtableLength = 0;
        }
    }
}
