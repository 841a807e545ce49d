/*
 * Frames a tunnel payload as a 12-byte big-endian header (magic, 32-bit sequence, 16-bit flags,
 * 16-bit payload length), a 16-byte MAC and the payload, so a frame is 28 plus payload bytes.
 * encode computes the MAC under a key over header and payload; decode only parses and checks the
 * magic and the length, and verify recomputes the MAC with the key to check a decoded packet.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class NullPortVpnPacket(
    val seq: Long,
    val flags: Int,
    val payload: ByteArray,
    val mac: ByteArray
) {
    fun encode(key: ByteArray): ByteArray {
        val payloadSize = payload.size
        val headerSize = 12
        val macSize = 16
        val totalSize = headerSize + macSize + payloadSize
        
        val buffer = ByteBuffer.allocate(headerSize).order(ByteOrder.BIG_ENDIAN)
        buffer.put(MAGIC)
        // Only the low 32 bits of seq are written, so seq 4294967301 (2^32 + 5) encodes as 5;
        // decode reads the field back as unsigned.
        buffer.putInt(seq.toInt())
        buffer.putShort(flags.toShort())
        buffer.putShort(payloadSize.toShort())
        val header = buffer.array()

        // MAC is over header + payload
        val macInput = header + payload
        val mac_full = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(macInput)
        // Bytes 12 to 27 of the frame hold these first 16 HMAC bytes, the range verify compares.
        val mac = mac_full.copyOfRange(0, 16) // truncate HMAC-SHA256 to a 16-byte MAC

        val output = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN)
        output.put(header)
        output.put(mac)
        output.put(payload)
        
        return output.array()
    }

    /** True when mac is the MAC that [encode] gives this header and payload under [key]. */
    fun verify(key: ByteArray): Boolean = MessageDigest.isEqual(mac, encode(key).copyOfRange(12, 28))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullPortVpnPacket) return false
        // mac is left out, so two packets with the same seq, flags and payload are equal whatever
        // their MACs.
        return seq == other.seq && flags == other.flags && payload.contentEquals(other.payload)
    }

    override fun hashCode(): Int {
        var result = seq.hashCode()
        result = 31 * result + flags
        result = 31 * result + payload.contentHashCode()
        return result
    }

    companion object {
        private val MAGIC = byteArrayOf('N'.code.toByte(), 'P'.code.toByte(), 'V'.code.toByte(), 'N'.code.toByte())

        /** Reads a frame in the [encode] layout; null when the magic or the length does not fit. */
        @JvmStatic
        fun decode(frame: ByteArray): NullPortVpnPacket? {
            if (frame.size < 28) return null
            val buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(4).also { buffer.get(it) }
            val seq = buffer.int.toLong() and 0xffffffffL
            val flags = buffer.short.toInt() and 0xffff
            val length = buffer.short.toInt() and 0xffff
            // The length check rejects frames with trailing or missing bytes: a 5-byte payload
            // needs a frame of exactly 33 bytes.
            if (!magic.contentEquals(MAGIC) || frame.size != 28 + length) return null
            val mac = ByteArray(16).also { buffer.get(it) }
            return NullPortVpnPacket(seq, flags, ByteArray(length).also { buffer.get(it) }, mac)
        }
    }
}
