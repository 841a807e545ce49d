package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's access to the USB host: lists the attached devices, asks for permission (answered by
 * the app's ACTION_USB_PERMISSION_RESULT broadcast) and holds the open connections that the
 * USB/IP server's transfers go through, keyed by device name.
 */
class UsbConnectionManager(context: Context) {
    private val context = context.applicationContext
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val connections = ConcurrentHashMap<String, UsbDeviceConnection>()
    private val openDevices = ConcurrentHashMap<String, UsbDevice>()

    init {
        instance = this
    }

    /** Asks the system for access; its answer comes back as ACTION_USB_PERMISSION_RESULT with EXTRA_DEVICE. */
    fun requestPermission(device: UsbDevice) {
        val intent = Intent(ACTION_USB_PERMISSION_RESULT).setPackage(context.packageName)
        // The system adds the device and the grant to the intent, so it must stay mutable.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
        usbManager.requestPermission(device, pendingIntent)
    }

    fun listDevices(): List<DiscoveredUsbDevice> = usbManager.deviceList.values.sortedBy { it.deviceName }.map {
        val permitted = usbManager.hasPermission(it)
        // The serial number can be read only with permission.
        val serial = if (permitted) runCatching { it.serialNumber }.getOrNull() else null
        DiscoveredUsbDevice(it.deviceName, it.vendorId, it.productId, it.manufacturerName, it.productName, serial, it.interfaceCount, permitted)
    }

    /** Opens the device and claims its interfaces, so transfers to any of its endpoints go through. */
    fun openDevice(device: UsbDevice): Boolean {
        val connection = usbManager.openDevice(device) ?: return false
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.alternateSetting == 0) {
                connection.claimInterface(usbInterface, true)
            }
        }
        connections.put(device.deviceName, connection)?.close()
        openDevices[device.deviceName] = device
        return true
    }

    /** The attached device of this name, or null once it is gone. */
    fun findDevice(deviceName: String): UsbDevice? = usbManager.deviceList[deviceName]

    fun isDeviceConnected(deviceName: String): Boolean = usbManager.deviceList.containsKey(deviceName)

    fun closeAll() {
        for ((name, connection) in connections) {
            val device = openDevices[name]
            if (device != null) {
                for (i in 0 until device.interfaceCount) {
                    runCatching { connection.releaseInterface(device.getInterface(i)) }
                }
            }
            connection.close()
        }
        connections.clear()
        openDevices.clear()
    }

    /** A control transfer on endpoint 0; the byte count moved, or negative on failure (also when the device is not open). */
    fun controlTransfer(deviceName: String, requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val connection = connections[deviceName] ?: return -1
        return connection.controlTransfer(requestType, request, value, index, buffer, length, TRANSFER_TIMEOUT_MS)
    }

    /** A bulk (or interrupt) transfer on the endpoint of this number and direction. */
    fun bulkTransfer(deviceName: String, endpointNumber: Int, isIn: Boolean, buffer: ByteArray, length: Int, timeout: Int): Int {
        val connection = connections[deviceName] ?: return -1
        val endpoint = findEndpoint(deviceName, endpointNumber, isIn) ?: return -1
        return connection.bulkTransfer(endpoint, buffer, length, timeout)
    }

    /** Selects an interface's alternate setting. */
    fun setInterface(deviceName: String, interfaceId: Int, alternateSetting: Int): Boolean {
        val connection = connections[deviceName] ?: return false
        val device = openDevices[deviceName] ?: return false
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.id == interfaceId && it.alternateSetting == alternateSetting } ?: return false
        return connection.setInterface(usbInterface)
    }

    private fun findEndpoint(deviceName: String, endpointNumber: Int, isIn: Boolean): UsbEndpoint? {
        val device = openDevices[deviceName] ?: return null
        val direction = if (isIn) UsbConstants.USB_DIR_IN else UsbConstants.USB_DIR_OUT
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.endpointNumber == endpointNumber && endpoint.direction == direction) {
                    return endpoint
                }
            }
        }
        return null
    }

    companion object {
        const val ACTION_USB_PERMISSION_RESULT = "app.nullport.endpoint.ACTION_USB_PERMISSION_RESULT"
        private const val TRANSFER_TIMEOUT_MS = 5000

        /** The last one built; MainActivity reuses it to ask for permission. */
        @JvmStatic
        var instance: UsbConnectionManager? = null
            private set
    }
}
