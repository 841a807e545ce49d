package app.nullport.endpoint

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.nullport.endpoint.service.NullPortShareService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.UsbIpAcceptLoop
import unnamed.UsbConnectionManager
import unnamed.UsbIpServer
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class UsbShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(UsbManager::class.java)
    /**
     * The two fake devices differ in interface class: the headset's only interface has class 1 and
     * the stick's has class 8, and only the headset also appears in the audio list.
     */
    private val headset = device("/dev/bus/usb/001/002", 1, 0x0D8C, "USB Headset")
    private val stick = device("/dev/bus/usb/001/003", 8, 0x0781, "Flash Drive 100%")
    private val services = mutableListOf<ServiceController<NullPortShareService>>()
    private val servers = mutableListOf<UsbIpServer>()

    /**
     * Servers are stopped before services are destroyed. Several tests reuse the fixed ports 3240
     * and 3241, so anything left running could still be bound when the next test connects.
     */
    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        services.forEach { it.destroy() }
    }

    /**
     * Builds a device with one configuration holding one interface of class cls. That interface
     * has two bulk endpoints (type 2), 0x81 IN and 0x02 OUT, each with 64-byte packets. The
     * product id is always 2, which is why the active share shows 0781:0002. The serial reader
     * answers "SN-" plus the vendor id in decimal, e.g. SN-1921 for 0x0781.
     */
    private fun device(name: String, cls: Int, vendor: Int, product: String): UsbDevice {
        val usbInterface = UsbInterface(0, 0, null, cls, 1, 0)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        return UsbDevice.Builder(name, vendor, 2, 0, 0, 0, "Acme", product, "1.00", arrayOf(configuration), null,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN-$vendor"
        })
    }

    /**
     * Pairs each row of the given container, in child order, with its title text and action
     * button, so index 0 is the first device listed.
     */
    private fun rows(activity: MainActivity, list: Int): List<Pair<String, Button>> {
        val container = activity.findViewById<LinearLayout>(list)
        return (0 until container.childCount).map { container.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.device_item_title).text.toString() to it.findViewById<Button>(R.id.device_item_action_btn) }
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Signs in through TestStub before the activity is built, so setup() runs with a signed-in
     * user.
     */
    private fun signedInActivity(): MainActivity {
        TestStub.signIn(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Plays the system's part: runs the share service with the intent the app started it with. */
    private fun started(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    /**
     * Runs the queued START_SHARING intent through create() and onStartCommand with start id 1.
     * The controller is kept so tearDown destroys the service and the stop test can send it
     * STOP_SHARING. started() throws NoSuchElementException when no matching intent is queued, and
     * it consumes any queued intents with other actions on the way.
     */
    private fun runStartedService(): NullPortShareService {
        val intent = started("app.nullport.endpoint.START_SHARING")
        return Robolectric.buildService(NullPortShareService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }.get()
    }

    /**
     * Retries a loopback connection every 50 ms because accept loops run on their own threads and
     * may not be listening yet. After 5000 ms the last IOException is rethrown. The returned
     * socket also times reads out after 5000 ms, so a missing reply fails the test instead of
     * hanging it.
     */
    private fun connect(port: Int): Socket {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return Socket("127.0.0.1", port).apply { soTimeout = 5000 }
            } catch (e: IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    private fun Socket.send(bytes: ByteArray) = getOutputStream().write(bytes)
    /**
     * Blocks until exactly count bytes have arrived; readFully throws EOFException if the server
     * closes first, and a count of 0 yields an empty buffer.
     */
    private fun Socket.read(count: Int) = ByteBuffer.wrap(ByteArray(count).also { DataInputStream(getInputStream()).readFully(it) })
    /**
     * Builds a USB/IP operation header: version 0x0111, the op code and a zero status, 8 bytes in
     * all. With a bus id the buffer grows to 40 bytes, and the id follows, zero padded to 32.
     * Example: op(0x8003, "1-3") gives the 8 header bytes, then '1', '-', '3' and 29 zeros.
     */
    private fun op(code: Int, busId: String? = null) = ByteBuffer.allocate(if (busId == null) 8 else 40)
        .putShort(0x0111).putShort(code.toShort()).putInt(0).apply { busId?.let { put(it.toByteArray()) } }.array()
    /**
     * Cuts a fixed-width text field out of a record and drops its NUL padding, so the 32-byte bus
     * id field "1-3" followed by 29 zeros becomes "1-3".
     */
    private fun name(record: ByteBuffer, at: Int, size: Int) = String(record.array(), at, size).trimEnd('\u0000')

    /** OP_REQ_DEVLIST: the path and bus id of each device, with its vendor id and interface classes. */
    private fun deviceList(socket: Socket): List<String> {
        // The reply header is 12 bytes: version, reply code at offset 2, status, and the device
        // count at offset 8. Each device is a 312-byte record, followed by 4 bytes per interface.
        // In the record, offset 300 holds the vendor id and the last byte, offset 311, holds the
        // interface count.
        socket.send(op(0x8005))
        val head = socket.read(12)
        assertEquals(0x0005, head.getShort(2).toInt())
        // Each device becomes path, bus id, vendor in four hex digits and its class list, e.g.
        // "/dev/bus/usb/001/003 1-3 0781 [8]".
        return (0 until head.getInt(8)).map {
            val record = socket.read(312)
            // Every 4-byte interface entry starts with its class byte, so keeping each fourth byte
            // leaves only the classes: the stick's single interface gives [8].
            val classes = socket.read(4 * record.get(311)).array().filterIndexed { i, _ -> i % 4 == 0 }
            "${name(record, 0, 256)} ${name(record, 256, 32)} %04x $classes".format(record.getShort(300))
        }
    }

    /**
     * Sends a 48-byte CMD_SUBMIT header followed by any OUT data. The fields are: command 1,
     * seqnum, and devid 0x10003 (bus 1 in the high half, device 3 in the low half, matching bus id
     * 1-3). Then come direction (0 OUT, 1 IN), endpoint, zero flags, transfer length, three zero
     * words, and the 8-byte setup given as 16 hex digits.
     */
    private fun submit(socket: Socket, seq: Int, direction: Int, endpoint: Int, length: Int, setup: String = "0000000000000000", data: ByteArray = ByteArray(0)) =
        socket.send(ByteBuffer.allocate(48 + data.size).putInt(1).putInt(seq).putInt(0x10003).putInt(direction).putInt(endpoint)
            .putInt(0).putInt(length).putInt(0).putInt(0).putInt(0).put(setup.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).put(data).array())

    /** A RET_SUBMIT or RET_UNLINK: command, seqnum, status, actual length and the IN data. */
    private fun reply(socket: Socket, dataLength: Int = 0): List<Any> {
        // Only four header fields are read: command at 0 (3 for RET_SUBMIT, 4 for RET_UNLINK),
        // seqnum at 4, status at 20 and actual length at 24. dataLength must equal what the server
        // sends after the header, or the next read starts out of step.
        val head = socket.read(48)
        val data = socket.read(dataLength).array().toList()
        return listOf(head.getInt(0), head.getInt(4), head.getInt(20), head.getInt(24), data)
    }

    /**
     * Registers the device with permission already granted and can open it through a fresh
     * UsbConnectionManager. It then starts a UsbIpServer for that device on an accept-loop thread,
     * marking it running before the thread starts. The manager is returned so a test can close the
     * device under a live session.
     */
    private fun serverFor(device: UsbDevice, open: Boolean): UsbConnectionManager {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        val bridge = UsbConnectionManager(app)
        if (open) bridge.openDevice(device)
        val server = UsbIpServer(bridge, device.deviceName).also { servers += it }
        server.running.set(true)
        Thread(UsbIpAcceptLoop(server)).start()
        return bridge
    }

    @Test
    fun usbDevicesAreListedGrantedSharedOverUsbIpAndStopped() {
        // The stick is added without permission and the headset with it. The headset is listed
        // first, so the stick's row is index 1 and offers Grant Access.
        shadowOf(usb).addOrUpdateUsbDevice(stick, false)
        shadowOf(usb).addOrUpdateUsbDevice(headset, true)
        val activity = signedInActivity()
        assertEquals(listOf("USB Headset", "Flash Drive 100%"), rows(activity, R.id.usb_device_list_container).map { it.first })
        assertEquals(listOf("USB Headset"), rows(activity, R.id.audio_usb_devices_container).map { it.first })
        val grant = rows(activity, R.id.usb_device_list_container)[1].second
        assertEquals("Grant Access", grant.text.toString())
        grant.performClick()

        // The user allows access: the system answers the app's request with the granted device.
        val request = Intent(UsbConnectionManager.ACTION_USB_PERMISSION_RESULT).setPackage(app.packageName)
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null answer proves the grant click sent a permission request aimed at this package.
        // FLAG_MUTABLE lets send() below fill in the device and granted extras.
        val answer = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(answer)
        usb.grantPermission(stick)
        // Once permission is granted, a refresh alone turns the stick's button into Share Device,
        // even before the permission result is delivered.
        activity.findViewById<Button>(R.id.usb_refresh_button).performClick()
        assertEquals("Share Device", rows(activity, R.id.usb_device_list_container)[1].second.text.toString())
        // Delivering the result with EXTRA_PERMISSION_GRANTED true starts the share, which the
        // test then waits for as a USB- token.
        answer.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, stick).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))

        assertTrue(TestStub.idleUntil { text(activity, R.id.active_share_token_text).startsWith("Token: USB-") })
        assertEquals("Device: Flash Drive 100% (0781:0002)", text(activity, R.id.active_share_device_name))
        val token = activity.shareToken!!
        // While the stick is shared, the headset's row shows Busy and the stick's own row offers
        // Disconnect.
        assertEquals(listOf("Busy", "Disconnect"), rows(activity, R.id.usb_device_list_container).map { it.second.text.toString() })
        runStartedService()
        connect(3240).use { client ->
            assertEquals(listOf("/dev/bus/usb/001/003 1-3 0781 [8]"), deviceList(client))
            // An import of bus id 1-3 is answered with an 8-byte header, status 0 at offset 4,
            // followed by the same 312-byte record, whose bus id field starts at 8 + 256.
            client.send(op(0x8003, "1-3"))
            val imported = client.read(8 + 312)
            assertEquals(0, imported.getInt(4))
            assertEquals("1-3", name(imported, 8 + 256, 32))
        }

        activity.findViewById<Button>(R.id.btn_copy_token).performClick()
        assertEquals(token, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        val id = activity.shareSessionId!!
        // Stop hides the card at once, while the stub's share turns closed only asynchronously.
        // The STOP_SHARING intent the activity queued is then delivered to the same service
        // controller with start id 2, and the cleared token makes copying show a toast.
        activity.findViewById<Button>(R.id.usb_stop_button).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.active_share_card).visibility)
        assertTrue(TestStub.idleUntil { TestStub.stub.share(id).getString("share_status") == "closed" })
        services[0].withIntent(started("app.nullport.endpoint.STOP_SHARING")).startCommand(0, 2)
        activity.findViewById<Button>(R.id.btn_copy_token).performClick()
        assertEquals("No token available to copy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usbIpListsAndImportsOnlyTheAttachedSharedDeviceAndSkipsUnknownCommands() {
        // Serves the stick without the activity. Importing the unknown bus id 2-7 gets a bare
        // 8-byte header with status 1.
        serverFor(stick, open = true)
        connect(3240).use { client ->
            assertEquals(listOf("/dev/bus/usb/001/003 1-3 0781 [8]"), deviceList(client))
            client.send(op(0x8003, "2-7"))
            assertEquals(1, client.read(8).getInt(4))
            // An unknown command is skipped; the session goes on.
            client.send(ByteBuffer.allocate(8).putInt(9).putInt(1).array())
            // After the 8-byte frame carrying command 9, the same socket still answers an import,
            // with status 0 and a full record.
            client.send(op(0x8003, "1-3"))
            assertEquals(0, client.read(8 + 312).getInt(4))
            // Once the stick leaves UsbManager the list comes back empty and importing 1-3 fails
            // with status 1, while the session stays open.
            shadowOf(usb).removeUsbDevice(stick)
            assertEquals(emptyList<String>(), deviceList(client))
            client.send(op(0x8003, "1-3"))
            assertEquals(1, client.read(8).getInt(4))
        }
    }

    @Test
    fun submitsReachTheDeviceAndRefusedAudioControlsAreAnsweredAndUnlinkCancels() {
        val bridge = serverFor(stick, open = true)
        connect(3240).use { client ->
            submit(client, 1, 1, 0, 18, "8006000100001200")
            // A control IN of 18 bytes on endpoint 0 is expected back with status 0 and 18 zero
            // bytes of data.
            assertEquals(listOf(3, 1, 0, 18, List<Byte>(18) { 0 }), reply(client, 18))
            // A bulk OUT of 5 bytes to endpoint 2 reports an actual length of 5, with no data
            // after the header.
            submit(client, 2, 0, 2, 5, data = "hello".toByteArray())
            assertEquals(listOf(3, 2, 0, 5, emptyList<Byte>()), reply(client))

            // The device refuses everything from now on.
            bridge.closeAll()
            // With the device closed, a class-specific OUT request (setup type 0x22) carrying 3
            // bytes still gets status 0 and length 0. The class IN request at seq 4 (setup type
            // 0xA2) is then answered with those same 3 bytes.
            submit(client, 3, 0, 0, 3, "2201000181000300", byteArrayOf(0, 0x77, 1))
            assertEquals(listOf(3, 3, 0, 0, emptyList<Byte>()), reply(client))
            submit(client, 4, 1, 0, 3, "A281000181000300")
            assertEquals(listOf(3, 4, 0, 3, listOf<Byte>(0, 0x77, 1)), reply(client, 3))
            // A standard descriptor request is not answered that way; it gets status -32 (-EPIPE)
            // and no data.
            submit(client, 5, 1, 0, 8, "8006000100000800")
            assertEquals(listOf(3, 5, -32, 0, emptyList<Byte>()), reply(client))

            // The bulk IN on endpoint 1 stays pending. CMD_UNLINK seq 7 names seq 6 in the word at
            // offset 20. Both replies carry -104 (-ECONNRESET), and since their order is not fixed
            // they are compared as a set.
            submit(client, 6, 1, 1, 64)
            client.send(ByteBuffer.allocate(48).putInt(2).putInt(7).putInt(0x10003).putInt(0).putInt(0).putInt(6).array())
            assertEquals(setOf(listOf(4, 7, -104, 0, emptyList<Byte>()), listOf(3, 6, -104, 0, emptyList<Byte>())), setOf(reply(client), reply(client)))
            // Unlinking seq 99, which was never submitted, still gets a RET_UNLINK, with status 0.
            client.send(ByteBuffer.allocate(48).putInt(2).putInt(8).putInt(0x10003).putInt(0).putInt(0).putInt(99).array())
            assertEquals(listOf(4, 8, 0, 0, emptyList<Byte>()), reply(client))
        }
    }

    @Test
    fun audioCheckSwitchesCardsAndShareAudioUsesTheHeadsetOrElseTheAudioBridge() {
        val activity = signedInActivity()
        val check = activity.findViewById<CheckBox>(R.id.check_share_audio_device)
        // The audio checkbox swaps which of the two cards is visible, and a second click swaps
        // them back.
        check.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.audio_device_share_card).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.usb_hardware_card).visibility)
        check.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.audio_device_share_card).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.usb_hardware_card).visibility)

        // With no headset attached, Share Audio shows a toast and falls back to an AUDIO_BRIDGE-
        // share. That share holds one relay socket and listens on local port 49225.
        activity.findViewById<Button>(R.id.btn_share_audio).performClick()
        assertTrue(ShadowToast.showedToast("No USB audio device connected"))
        assertTrue(TestStub.idleUntil { text(activity, R.id.active_share_token_text).startsWith("Token: AUDIO_BRIDGE-") })
        assertTrue(text(activity, R.id.usb_status_details).contains("Audio Bridge online"))
        val relay = "/ws/relay/${activity.shareSessionId}"
        assertTrue(TestStub.idleUntil { TestStub.stub.socketsOn(relay) == 1 })
        connect(49225).close()

        // Stop clears audioStream and audioSession at once; the relay socket and the 49225
        // listener go away asynchronously, hence the polling.
        activity.findViewById<Button>(R.id.usb_stop_button).performClick()
        assertTrue(activity.audioStream == null && activity.audioSession == null)
        assertTrue(TestStub.idleUntil { TestStub.stub.socketsOn(relay) == 0 })
        assertTrue(TestStub.idleUntil { runCatching { Socket("127.0.0.1", 49225).close() }.isFailure })

        // With the headset plugged in and granted, the same button starts a USB- share whose
        // payload names the headset.
        shadowOf(usb).addOrUpdateUsbDevice(headset, true)
        activity.findViewById<Button>(R.id.btn_share_audio).performClick()
        assertTrue(TestStub.idleUntil { text(activity, R.id.active_share_token_text).startsWith("Token: USB-") })
        val share = TestStub.stub.share(activity.shareSessionId!!)
        assertEquals("USB Headset", share.getJSONObject("payload").getString("product_name"))
    }

    /**
     * Opens the attach dialog, whose custom view is a single EditText, types the token, confirms,
     * then runs the main looper so work posted by the click completes.
     */
    private fun attach(activity: MainActivity, token: String) {
        activity.findViewById<Button>(R.id.btn_attach_remote).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(token)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aGuestAttachedByTokenReachesTheHostDeviceOverTheRelayAndDetachesAndAnUnpluggedDeviceEndsTheShare() {
        shadowOf(usb).addOrUpdateUsbDevice(stick, true)
        val activity = signedInActivity()
        // The stick is the only device and already granted, so row 0's button shares it directly.
        rows(activity, R.id.usb_device_list_container)[0].second.performClick()
        assertTrue(TestStub.idleUntil { activity.shareToken != null })
        runStartedService()
        val relay = "/ws/relay/${activity.shareSessionId}"
        assertTrue(TestStub.idleUntil { TestStub.stub.socketsOn(relay) == 1 })

        val token = activity.shareToken!!
        // The host attaches its own token as a guest. The stub records a peer named by the token,
        // and port 3241 then serves the same device list the host serves on 3240.
        attach(activity, token)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.active_remote_card).visibility)
        assertTrue(TestStub.idleUntil { text(activity, R.id.attached_device_details) == "Relay: connected • Local endpoint: 127.0.0.1:3241" })
        assertTrue(TestStub.stub.peers.any { it.getString("name") == token })
        connect(3241).use { assertEquals(listOf("/dev/bus/usb/001/003 1-3 0781 [8]"), deviceList(it)) }

        // Detach closes only the guest side: the host's relay socket count stays at 1 while 3241
        // stops accepting.
        activity.findViewById<Button>(R.id.btn_detach_remote).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.active_remote_card).visibility)
        assertEquals("Remote device detached", ShadowToast.getTextOfLatestToast())
        assertTrue(TestStub.idleUntil { TestStub.stub.socketsOn(relay) == 1 && runCatching { Socket("127.0.0.1", 3241).close() }.isFailure })

        // The host's shared device is unplugged: its share ends.
        shadowOf(usb).removeUsbDevice(stick)
        // The device is removed from UsbManager and the ACTION_USB_DEVICE_DETACHED broadcast names
        // it. The share then ends: the relay is released, the card hidden and a toast shown.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick))
        assertTrue(TestStub.idleUntil { TestStub.stub.share(activity.shareSessionId!!).optString("relay_status") == "released" })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.active_share_card).visibility)
        assertEquals("Device removed from port", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyOrUnknownTokenAttachesNothing() {
        val activity = signedInActivity()
        val peers = TestStub.stub.peers.size
        // A whitespace-only token leaves the remote card hidden. An unknown token fails with a
        // message, adds no peer and leaves port 3241 closed.
        attach(activity, "  ")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.active_remote_card).visibility)
        attach(activity, "USB-unknown")
        assertTrue(TestStub.idleUntil { text(activity, R.id.attached_device_details) == "Attach failed: unknown or closed token" })
        assertEquals(peers, TestStub.stub.peers.size)
        assertFalse(runCatching { Socket("127.0.0.1", 3241).close() }.isSuccess)
    }
}
