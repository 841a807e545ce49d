package unnamed

import android.hardware.usb.UsbDevice
import android.util.Log
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A user-space USB/IP server (protocol 1.1.1) for one shared device. UsbIpAcceptLoop accepts the
 * clients on PORT and DispatchRunnable reads each client's requests; this class answers them:
 * the device list, the import, and the submits and unlinks of URBs, run by ControlTransferTask
 * through the bridge's open connection.
 */
class UsbIpServer(@JvmField val bridge: UsbConnectionManager, @JvmField val deviceName: String) {
    @JvmField val logTag = "UsbIpServer"
    @JvmField val running = AtomicBoolean(false)
    /** The audio sampling rate last set by SET_CUR, answered to GET_CUR when the device does not answer. */
    @JvmField @Volatile var sampleRate = 48000
    /** The cancel flag of each submit still running, by seqnum. */
    @JvmField val pendingSubmits = ConcurrentHashMap<Int, AtomicBoolean>()
    @Volatile var serverThread: Thread? = null
    @Volatile var serverSocket: ServerSocket? = null
    private val clients = CopyOnWriteArraySet<Socket>()
    private val transfers: ExecutorService = Executors.newCachedThreadPool()

    /** "1-2" for /dev/bus/usb/001/002, as the share's payload names the device. */
    private val busId: String
        get() = busAndDevice().let { "${it.first}-${it.second}" }

    fun addClient(socket: Socket) {
        clients.add(socket)
    }

    fun removeClient(socket: Socket) {
        clients.remove(socket)
    }

    /** OP_REP_DEVLIST: the shared device while it is attached, else an empty list. */
    fun sendDeviceList(out: OutputStream) {
        val device = bridge.findDevice(deviceName)
        val interfaces = device?.let(::firstSettings).orEmpty()
        val reply = ByteBuffer.allocate(12 + (if (device != null) DEVICE_SIZE + 4 * interfaces.size else 0))
        reply.putShort(VERSION).putShort(OP_REP_DEVLIST.toShort()).putInt(0).putInt(if (device != null) 1 else 0)
        if (device != null) {
            putDevice(reply, device)
            for (usbInterface in interfaces) {
                reply.put(usbInterface.interfaceClass.toByte()).put(usbInterface.interfaceSubclass.toByte())
                    .put(usbInterface.interfaceProtocol.toByte()).put(0)
            }
        }
        write(out, reply.array())
    }

    /** OP_REP_IMPORT: the device for its bus id when it is attached, else status 1. */
    fun handleImport(input: InputStream, out: OutputStream) {
        val requested = String(readFully(input, 32), Charsets.US_ASCII).trimEnd('\u0000')
        val device = bridge.findDevice(deviceName)
        val found = device != null && requested == busId
        val reply = ByteBuffer.allocate(8 + if (found) DEVICE_SIZE else 0)
        reply.putShort(VERSION).putShort(OP_REP_IMPORT.toShort()).putInt(if (found) 0 else 1)
        if (found) {
            putDevice(reply, device!!)
            Log.i(logTag, "Device $busId imported")
        }
        write(out, reply.array())
    }

    /** USBIP_CMD_SUBMIT after its command and seqnum: runs the URB and replies with RET_SUBMIT. */
    fun handleSubmit(seqnum: Int, input: InputStream, out: OutputStream) {
        val header = ByteBuffer.wrap(readFully(input, 40))
        header.int // devid
        val direction = header.int
        val endpoint = header.int
        header.int // transfer flags
        val bufferLength = header.int
        val startFrame = header.int
        val numberOfPackets = header.int
        header.int // interval
        val setup = ByteArray(8).also { header.get(it) }
        val outData = if (direction == DIR_OUT && bufferLength > 0) readFully(input, bufferLength) else null
        // Isochronous packet descriptors follow the data; they are read so the stream stays aligned.
        if (numberOfPackets > 0) {
            readFully(input, 16 * numberOfPackets)
        }
        val cancelled = AtomicBoolean(false)
        pendingSubmits[seqnum] = cancelled
        val task = ControlTransferTask(endpoint, setup, bufferLength, outData, this, deviceName, out, seqnum, startFrame, direction, cancelled)
        // Endpoint 0 requests run in order on the client's thread; the others may wait for data.
        if (endpoint == 0) task.run() else transfers.execute(task)
    }

    /** USBIP_CMD_UNLINK: cancels a pending submit; RET_UNLINK says -ECONNRESET if one was pending, else 0. */
    fun handleUnlink(seqnum: Int, input: InputStream, out: OutputStream) {
        val header = ByteBuffer.wrap(readFully(input, 40))
        header.position(12)
        val unlinkSeqnum = header.int
        val flag = pendingSubmits[unlinkSeqnum]
        flag?.set(true)
        val reply = ByteBuffer.allocate(48)
        reply.putInt(RET_UNLINK).putInt(seqnum).putInt(0).putInt(0).putInt(0).putInt(if (flag != null) -104 else 0)
        write(out, reply.array())
    }

    /** USBIP_RET_SUBMIT, with the IN data and any isochronous descriptors after the header. */
    fun sendSubmitReply(
        out: OutputStream, seqnum: Int, startFrame: Int, direction: Int, endpoint: Int, status: Int, actualLength: Int,
        data: ByteArray?, numberOfPackets: Int, errorCount: Int, isoDescriptors: ByteArray?,
    ) {
        val reply = ByteBuffer.allocate(48 + (data?.size ?: 0) + (isoDescriptors?.size ?: 0))
        reply.putInt(RET_SUBMIT).putInt(seqnum).putInt(0).putInt(direction).putInt(endpoint)
            .putInt(status).putInt(actualLength).putInt(startFrame).putInt(numberOfPackets).putInt(errorCount).putLong(0)
        data?.let(reply::put)
        isoDescriptors?.let(reply::put)
        write(out, reply.array())
    }

    fun stop() {
        running.set(false)
        pendingSubmits.values.forEach { it.set(true) }
        runCatching { serverSocket?.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        transfers.shutdownNow()
        serverThread?.interrupt()
    }

    private fun write(out: OutputStream, bytes: ByteArray) {
        // Replies of parallel transfers share the client's stream.
        synchronized(out) {
            out.write(bytes)
            out.flush()
        }
    }

    /** The 312-byte usbip_usb_device record. */
    private fun putDevice(buffer: ByteBuffer, device: UsbDevice) {
        val (bus, dev) = busAndDevice()
        buffer.put(fixed(device.deviceName, 256)).put(fixed(busId, 32))
        buffer.putInt(bus).putInt(dev).putInt(SPEED_HIGH)
        buffer.putShort(device.vendorId.toShort()).putShort(device.productId.toShort()).putShort(bcdDevice(device).toShort())
        buffer.put(device.deviceClass.toByte()).put(device.deviceSubclass.toByte()).put(device.deviceProtocol.toByte())
        val configuration = if (device.configurationCount > 0) device.getConfiguration(0).id else 1
        buffer.put(configuration.toByte()).put(device.configurationCount.coerceAtLeast(1).toByte())
        buffer.put(firstSettings(device).size.toByte())
    }

    private fun firstSettings(device: UsbDevice) =
        (0 until device.interfaceCount).map(device::getInterface).filter { it.alternateSetting == 0 }

    private fun busAndDevice(): Pair<Int, Int> {
        val parts = deviceName.split("/")
        val bus = parts.getOrNull(parts.size - 2)?.toIntOrNull()
        val dev = parts.lastOrNull()?.toIntOrNull()
        return if (bus != null && dev != null) bus to dev else 1 to 1
    }

    companion object {
        const val PORT = 3240
        private const val VERSION: Short = 0x0111
        private const val OP_REP_DEVLIST = 0x0005
        private const val OP_REP_IMPORT = 0x0003
        private const val RET_SUBMIT = 3
        private const val RET_UNLINK = 4
        private const val DIR_OUT = 0
        private const val SPEED_HIGH = 3
        private const val DEVICE_SIZE = 312

        private fun fixed(text: String, size: Int) = text.toByteArray(Charsets.US_ASCII).copyOf(size)

        /** UsbDevice.version prints bcdDevice as "major.minor" in hex digits. */
        private fun bcdDevice(device: UsbDevice): Int {
            val parts = device.version?.split(".") ?: return 0
            val major = parts.getOrNull(0)?.toIntOrNull(16) ?: return 0
            val minor = parts.getOrNull(1)?.toIntOrNull(16) ?: 0
            return (major shl 8) or minor
        }

        private fun readFully(input: InputStream, length: Int): ByteArray =
            ByteArray(length).also { DataInputStream(input).readFully(it) }
    }
}
