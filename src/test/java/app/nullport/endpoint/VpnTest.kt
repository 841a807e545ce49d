/*
 * Robolectric tests of the VPN mesh. The activity launches a host share and joins it as a guest by
 * token, and NullPortVpnService instances are run from the intents it queues. ShadowVpnBuilder
 * exposes each tunnel as a DatagramChannel keyed by virtual IP, so packets can be written on one
 * side and read on the other. Further tests check NullPortVpnPacket's frame layout and MAC, the
 * per-epoch key derivation, and how TunnelSocketListener treats frames from other epochs or keys.
 * Service intents are taken from the application's started-service queue one at a time, so each
 * start must follow the click that queued it.
 */
package app.nullport.endpoint

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.nullport.endpoint.service.NullPortVpnService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.ShadowVpnBuilder
import unnamed.NullPortVpnPacket
import unnamed.TunnelSocketListener

/**
 * ShadowVpnBuilder is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnTest {
    private fun click(a: MainActivity, id: Int) = a.findViewById<Button>(id).performClick()

    private fun join(a: MainActivity, token: String) {
        click(a, R.id.btn_join_vpn_mesh)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(token)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The next intent the app sent to the VPN service, or null. */
    private fun vpnIntent(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .firstOrNull { it.component?.className == NullPortVpnService::class.java.name }

    /** Runs the service the activity asked for, as the system would. */
    private fun start(intent: Intent?): NullPortVpnService =
        Robolectric.buildService(NullPortVpnService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * Polls a non-blocking receive through TestStub.idleUntil. If nothing arrived before polling
     * gave up, position stays 0 and null is returned; otherwise only the received bytes are copied
     * out.
     */
    private fun receive(channel: DatagramChannel): ByteArray? {
        channel.configureBlocking(false)
        val buffer = ByteBuffer.allocate(2048)
        TestStub.idleUntil { channel.receive(buffer) != null }
        return if (buffer.position() == 0) null else buffer.array().copyOf(buffer.position())
    }

    @Test
    fun hostSharesVpnAndGuestTunnelGetsHostPacketsThroughRelay() {
        val app = RuntimeEnvironment.getApplication()
        val stub = TestStub.start()
        TestStub.signIn(app)
        // A null prepare result means consent was already given, so launching queues the service
        // intent without asking.
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(app)

        // A whitespace-only token queues no VPN service intent.
        join(activity, "   ")
        assertNull(vpnIntent())

        click(activity, R.id.btn_launch_vpn_mesh)
        val card = activity.findViewById<View>(R.id.vpn_host_invitation_card)
        assertTrue(TestStub.idleUntil { card.visibility == View.VISIBLE })
        val tokenView = activity.findViewById<TextView>(R.id.vpn_host_token_text)
        val token = tokenView.text.toString()
        assertTrue(token.startsWith("VPN-"))
        // The host service runs from the queued intent and reports CONNECTED as an extra_vpn_state
        // broadcast.
        val host = start(vpnIntent())
        assertTrue(TestStub.idleUntil {
            started.broadcastIntents.any { it.getStringExtra("extra_vpn_state") == "CONNECTED" }
        })

        join(activity, token)
        assertTrue(TestStub.idleUntil {
            activity.findViewById<View>(R.id.vpn_guest_details_card).visibility == View.VISIBLE
        })
        val guest = start(vpnIntent())
        // The host's shareId keys the stub's share record, and each side must hold one websocket,
        // on /ws/tcp/<id>/host and /ws/tcp/<id>/guest.
        val sessionId = host.shareId!!
        val share = stub.share(sessionId)
        assertTrue(TestStub.idleUntil { stub.socketsOn("/ws/tcp/$sessionId/host") == 1 && stub.socketsOn("/ws/tcp/$sessionId/guest") == 1 })

        // An IPv4 packet from the host's address to the guest's, written by the host's network stack
        val packet = byteArrayOf(0x45, 0, 0, 32) + ByteArray(28) { (it * 7).toByte() }
        ShadowVpnBuilder.interfaces[share.getString("virtual_ip")]!!.write(ByteBuffer.wrap(packet))
        // The packet begins 0x45 (IPv4, 5-word header) with total length 32, i.e. 4 + 28 bytes. It
        // must come out of the guest's interface byte for byte and be counted once, with no error.
        assertArrayEquals(packet, receive(ShadowVpnBuilder.interfaces[share.getString("peer_virtual_ip")]!!))
        assertTrue(TestStub.idleUntil { guest.packetsReceived.get() == 1L })
        assertEquals(0L, guest.errorCount.get())
        // and the guest's reply reaches the host the other way
        val reply = byteArrayOf(0x45, 0, 0, 24) + ByteArray(20) { (it * 3).toByte() }
        ShadowVpnBuilder.interfaces[share.getString("peer_virtual_ip")]!!.write(ByteBuffer.wrap(reply))
        // The reply's total length is 24, i.e. 4 + 20 bytes.
        assertArrayEquals(reply, receive(ShadowVpnBuilder.interfaces[share.getString("virtual_ip")]!!))
        // Keep-alives flow: the first goes out once the link is 15 s old.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16))
        // Main-looper time is advanced 16 s, then up to 25 000 ms of real time is allowed for
        // lastKeepAliveAt to be set; keep-alives must not raise the guest's error count.
        assertTrue(TestStub.idleUntil(25_000) { host.lastKeepAliveAt.get() > 0 })
        assertEquals(0L, guest.errorCount.get())

        // Generating the next token registers a new one, which replaces the first both on screen
        // and in the clipboard.
        click(activity, R.id.btn_generate_next_vpn_token)
        assertTrue(TestStub.idleUntil { ShadowToast.getTextOfLatestToast() == "New peer token registered" })
        val next = tokenView.text.toString()
        assertNotEquals(token, next)
        click(activity, R.id.btn_copy_vpn_token)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(next, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Stop hides the card at once and the stub's share turns closed. The queued stop intent is
        // then delivered to the running host with start id 2, after which running is false. With
        // the token gone, copying shows a toast.
        click(activity, R.id.btn_stop_vpn_host)
        assertEquals(View.GONE, card.visibility)
        assertTrue(TestStub.idleUntil { share.getString("share_status") == "closed" })
        host.onStartCommand(vpnIntent(), 0, 2)
        assertFalse(host.running.get())
        click(activity, R.id.btn_copy_vpn_token)
        assertEquals("No VPN host token to copy", ShadowToast.getTextOfLatestToast())

        // Disconnecting the guest queues a stop intent, which ends the guest service the same way.
        click(activity, R.id.btn_disconnect_vpn_guest)
        guest.onStartCommand(vpnIntent(), 0, 2)
        assertFalse(guest.running.get())
    }

    @Test
    fun tunnelsStartOnlyOnceTheUserGrantsVpnConsent() {
        val app = RuntimeEnvironment.getApplication()
        TestStub.start()
        TestStub.signIn(app)
        // A non-null prepare result makes the activity ask for consent with request code 1001. No
        // service intent is queued until the result comes back OK, and that intent carries
        // extra_relay_role "host". The guest's cancelled consent queues none.
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains started activities until one has request code 1001, and throws if none does.
        fun consentAsked() = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode == 1001 }

        click(activity, R.id.btn_launch_vpn_mesh)
        assertTrue(TestStub.idleUntil { activity.findViewById<View>(R.id.vpn_host_invitation_card).visibility == View.VISIBLE })
        val hostConsent = consentAsked()
        assertNull(vpnIntent())
        shadowOf(activity).receiveResult(hostConsent.intent, Activity.RESULT_OK, null)
        assertEquals("host", vpnIntent()!!.getStringExtra("extra_relay_role"))

        join(activity, activity.findViewById<TextView>(R.id.vpn_host_token_text).text.toString())
        assertTrue(TestStub.idleUntil { activity.findViewById<View>(R.id.vpn_guest_details_card).visibility == View.VISIBLE })
        shadowOf(activity).receiveResult(consentAsked().intent, Activity.RESULT_CANCELED, null)
        assertNull(vpnIntent())
    }

    /**
     * The service is built without create(); the test sets sessionSecret and shareId directly.
     */
    private fun service(secret: String = "s3cret", id: String = "share-1") =
        Robolectric.buildService(NullPortVpnService::class.java).get().apply { sessionSecret = secret; shareId = id }

    @Test
    fun frameLayoutIsHeaderMacPayloadAndDecodeChecksIt() {
        val key = ByteArray(32) { it.toByte() }
        val payload = ByteArray(100) { (it + 1).toByte() }
        // Expected layout: "NPVN", then the low 32 bits of seq (0x102; decode shows the higher bit
        // is dropped), 2-byte flags 3 and 2-byte payload length 100. Then come the first 16 bytes
        // of HMAC-SHA256 over header plus payload, then the payload itself: 12 + 16 + 100 = 128
        // bytes.
        val frame = NullPortVpnPacket(0x1_0000_0102L, 3, payload, ByteArray(0)).encode(key)
        assertEquals(128, frame.size)
        assertArrayEquals("NPVN".toByteArray() + byteArrayOf(0, 0, 1, 2, 0, 3, 0, 100), frame.copyOf(12))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(frame.copyOf(12) + payload).copyOf(16)
        assertArrayEquals(mac, frame.copyOfRange(12, 28))
        assertArrayEquals(payload, frame.copyOfRange(28, 128))

        val decoded = NullPortVpnPacket.decode(frame)!!
        assertEquals(0x102L, decoded.seq)
        assertEquals(3, decoded.flags)
        assertTrue(decoded.verify(key))
        // verify fails with another key and when a payload byte (offset 40) is altered. decode
        // returns null for a frame one byte short or with a changed magic.
        assertFalse(decoded.verify(ByteArray(32)))
        assertFalse(NullPortVpnPacket.decode(frame.copyOf().also { it[40] = 0 })!!.verify(key))
        assertNull(NullPortVpnPacket.decode(frame.copyOf(127)))
        assertNull(NullPortVpnPacket.decode(frame.copyOf().also { it[0] = 'X'.code.toByte() }))
    }

    @Test
    fun keysDifferByEpochShareAndSecretAndElapsedTimeGivesTheEpoch() {
        val svc = service()
        fun hmac(k: ByteArray, d: ByteArray) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(k, "HmacSHA256")) }.doFinal(d)
        // The key is one HKDF-SHA256 block. Extract uses shareId as salt and the secret as input;
        // expand uses info "nullport-vpn-mac-v1-epoch-<n>" and counter byte 1, giving 32 bytes.
        // Changing the epoch, share id or secret therefore changes the key.
        val prk = hmac("share-1".toByteArray(), "s3cret".toByteArray())
        assertArrayEquals(hmac(prk, "nullport-vpn-mac-v1-epoch-2".toByteArray() + byteArrayOf(1)), svc.deriveKey(2))
        assertFalse(svc.deriveKey(0).contentEquals(svc.deriveKey(1)))
        assertFalse(svc.deriveKey(1).contentEquals(service(id = "share-2").deriveKey(1)))
        assertFalse(svc.deriveKey(1).contentEquals(service(secret = "other").deriveKey(1)))
        // A negative epoch throws IllegalArgumentException, and a null secret throws
        // IllegalStateException.
        assertTrue(runCatching { svc.deriveKey(-1) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { service().apply { sessionSecret = null }.deriveKey(0) }.exceptionOrNull() is IllegalStateException)

        // With no connection time set, the elapsed count is 0. 1 500 000 ms is 25 minutes, which
        // floors to 2 ten-minute epochs.
        assertEquals(0L, svc.getElapsedTenMinutes())
        svc.connectedSinceMillis = android.os.SystemClock.elapsedRealtime() - 1_500_000
        assertEquals(2L, svc.getElapsedTenMinutes())
    }

    @Test
    fun receiverAcceptsFramesFromAPeerInALaterEpochAndDropsForeignOnes() {
        // Accepted payloads are written to the out file, and the input file is empty. The
        // WebSocket to an unused stub path is only passed to onMessage and then cancelled.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "tun").apply { mkdirs() }
        val tun = File(dir, "out")
        val receiver = service().apply { tunnelOutput = FileOutputStream(tun) }
        val listener = TunnelSocketListener(receiver, "share-1", FileInputStream(File(dir, "in").apply { writeBytes(ByteArray(0)) }), 1420)
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(TestStub.start().baseUrl() + "/ws/unused").build(), object : WebSocketListener() {})
        val sender = service()

        // Every frame has seq 1 and is signed with the sender's key for the given epoch, while the
        // receiver's own elapsed epoch is 0.
        fun send(s: NullPortVpnService, epoch: Long, flags: Int, body: String) =
            listener.onMessage(socket, NullPortVpnPacket(1, flags, body.toByteArray(), ByteArray(0)).encode(s.deriveKey(epoch)).toByteString())
        // Frames from epochs 5 and 6 (ahead of the receiver) and from epoch 0 are all accepted.
        // The flags-1 frame writes nothing and is not counted, and the frame keyed with another
        // secret is the single error. The result is "late " + "next" + " restart" = "late next
        // restart", from 3 packets.
        send(sender, 5, 0, "late ")
        send(sender, 6, 1, "")
        send(sender, 6, 0, "next")
        send(service(secret = "other"), 6, 0, "forged")
        send(sender, 0, 0, " restart")
        socket.cancel()

        assertEquals("late next restart", tun.readText())
        assertEquals(3L, receiver.packetsReceived.get())
        assertEquals(1L, receiver.errorCount.get())
    }
}
