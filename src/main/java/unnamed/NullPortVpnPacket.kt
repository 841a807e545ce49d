package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class NullPortVpnPacket(
    val seq: Long,
    val flags: Int,
    val payload: ByteArray,
    val mac: ByteArray
) {
    /**
     * Layout is 4-byte magic, 4-byte seq, 2-byte flags, 2-byte length, then a 16-byte MAC and the
     * payload. A 100-byte payload gives 128 bytes.
     */
    fun encode(key: ByteArray): ByteArray {
        val payloadSize = payload.size
        val headerSize = 12
        val macSize = 16
        val totalSize = headerSize + macSize + payloadSize
        
        val buffer = ByteBuffer.allocate(headerSize).order(ByteOrder.BIG_ENDIAN)
        buffer.put(MAGIC)
        // Only the low 32 bits of seq and the low 16 bits of the payload size are written.
        buffer.putInt(seq.toInt())
        buffer.putShort(flags.toShort())
        buffer.putShort(payloadSize.toShort())
        val header = buffer.array()

        // MAC is over header + payload
        val macInput = header + payload
        val mac_full = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(macInput)
        val mac = mac_full.copyOfRange(0, 16) // truncate HMAC-SHA256 to a 16-byte MAC

        val output = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN)
        output.put(header)
        output.put(mac)
        output.put(payload)
        
        return output.array()
    }

    /**
     * mac is left out of equals and hashCode, so packets that differ only in mac compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullPortVpnPacket) return false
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
    }
}
