/*
 * Runs the app's single screen: it signs the user in against a coordinator service, then offers
 * five tabs for sharing a USB device or audio, hosting or joining a VPN mesh, broadcasting or
 * viewing a screen, serving or browsing a folder, and diagnostics. Each kind of share keeps its
 * ids, tokens and open objects in nullable fields; a start path fills them, and the matching stop
 * method clears them and asks the coordinator to close the session. Every coordinator call first
 * gets its session from refreshSessionIfNeeded, and a null result ends that action. USB attach,
 * detach and permission broadcasts reach usbReceiver only between onResume and onPause. VPN and
 * screen-capture consent come back through onActivityResult under request codes 1001 and 8770.
 */
package app.nullport.endpoint

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.nullport.endpoint.service.NullPortShareService
import app.nullport.endpoint.service.NullPortVpnService
import app.nullport.endpoint.service.ScreenBroadcastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import unnamed.AudioBridgeClient
import unnamed.AuthSession
import unnamed.AuthStore
import unnamed.AuthSuccess
import unnamed.CoordinatorClient
import unnamed.HostNotificationState
import unnamed.LanFileHost
import unnamed.PeerSession
import unnamed.RemoteScreenController
import unnamed.SessionRegistry
import unnamed.SettingsStore
import unnamed.shareVpn
import unnamed.AudioStreamWorker
import unnamed.UsbConnectionManager
import unnamed.attachPeer
import unnamed.detachPeer
import unnamed.shareAudioBridge
import unnamed.shareUsbDevice

/**
 * Activity that owns all UI state and every running share; code that is handed this activity reads
 * and writes its public fields.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds the persisted AuthSession. A null read means signed out, and checkAuthState,
     * refreshSessionIfNeeded and the login flow all rely on that. The lazy delegate creates the
     * store on first read, after the activity exists as a Context.
     */
    val authStore by lazy { AuthStore(this) }
    /**
     * One CoordinatorClient is created on first use and serves every coordinator call in this
     * class. The public getter below exposes the same instance to code that only holds the
     * activity.
     */
    private val clientProvider = lazy { CoordinatorClient() }
    val coordinatorClient: CoordinatorClient
        get() = clientProvider.value
    private val sessionRegistry = SessionRegistry()

    // ── Connections & Registry state ──────────────────────────────────────────────
    var shareSessionId: String? = null
    /**
     * Together with shareSessionId and sharedDeviceName, this describes the one hardware share in
     * progress. refreshUsbDevices treats a non-null shareSessionId as a running share and matches
     * sharedDeviceName against UsbDevice.deviceName to pick the row marked active. stopSharing
     * clears all three.
     */
    var shareToken: String? = null
    var sharedDeviceName: String? = null
    /**
     * Audio worker and bridge of the current share; stopShareSession stops and closes both, then
     * sets them to null.
     */
    var audioStream: AudioStreamWorker? = null
    var audioSession: AudioBridgeClient? = null
    /**
     * Job of the VPN host tunnel; stopVpnHost cancels it before closing the coordinator session.
     */
    var vpnTunnel: Job? = null
    /**
     * The next-token button does nothing while this is null, so new peer tokens exist only for a
     * live host session.
     */
    var vpnSessionId: String? = null
    /**
     * Host key shown in vpn_host_token_text. Generating a new token replaces it, and stopVpnHost
     * sets it back to null.
     */
    var vpnHostToken: String? = null
    /** The VPN start that waits for the user's VPN consent (request 1001). */
    var pendingVpnIntent: Intent? = null
    /**
     * Set from createScreenSession in onActivityResult and cleared by stopScreenBroadcast; both
     * copy buttons read screenToken and skip copying while it is null or empty.
     */
    private var screenSessionId: String? = null
    private var screenToken: String? = null
    /**
     * Guest-side mirror controller; the disconnect button releases it before closing
     * screenSession.
     */
    private var remoteScreen: RemoteScreenController? = null
    private var settingsStore: SettingsStore? = null
    /**
     * The file host started from the files tab. The start button uses its running flag to decide
     * whether to start or stop, and stopFileHost closes its server socket.
     */
    private var fileHost: LanFileHost? = null
    private var fileHostSession: PeerSession? = null
    /**
     * Closed and cleared by detachRemote when the remote card's detach button is pressed.
     */
    var remoteSession: AudioBridgeClient? = null
    private var screenSession: PeerSession? = null
    private var hostState: HostNotificationState? = null
    
    // Native directory locations
    private var downloadDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ?: File("/sdcard/Download")

    // ── Native USB Broadcast Receiver ───────────────────────────────────────────
    private val usbReceiver = object : android.content.BroadcastReceiver() {
        // Each broadcast first rebuilds the USB lists, so attach and detach show up even when
        // nothing else below applies.
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            val action = intent?.action
            refreshUsbDevices()
            // A device that is attached while it already has permission starts sharing right away,
            // the same as after a granted permission request. The custom permission action is also
            // in the filter registered in onResume.
            if (action == "app.nullport.endpoint.ACTION_USB_PERMISSION_RESULT" || action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
                    // A denied permission result, or an attach without permission, ends here with
                    // no toast and no share.
                    if (usbManager?.hasPermission(device) == true) {
                        val isAudio = isAudioDevice(device)
                        val msg = if (isAudio) "USB Headset Access granted" else "USB Device Access granted"
                        Toast.makeText(this@MainActivity, "$msg: ${device.productName ?: "Device"}", Toast.LENGTH_SHORT).show()
                        startHardwareShare(device)
                    }
                }
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Teardown happens only when the removed device is the one being shared, matched
                // by UsbDevice.deviceName, the same key refreshUsbDevices uses.
                if (device != null && sharedDeviceName == device.deviceName) {
                    // stopShareSession releases the relay and the audio objects. Unlike
                    // stopSharing, it does not send STOP_SHARING to the service and does not clear
                    // the share fields.
                    stopShareSession()
                    findViewById<View>(R.id.active_share_card).visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Device removed from port", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // USB class 1 is audio; it may be declared on the device or on any of its interfaces
    private fun isAudioDevice(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_AUDIO) {
            return true
        }
        // A composite device can report class 0 at device level and declare the real class on each
        // interface, so every interface is checked. For example, a headset with device class 0 and
        // one interface of class 1 returns true at i = 0.
        for (i in 0 until device.interfaceCount) {
            val usbInterface: UsbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                return true
            }
        }
        return false
    }

    // Returns the stored session, refreshed first when it expires within a minute
    suspend fun refreshSessionIfNeeded(): AuthSession? {
        // With no stored session the method returns null, and every caller takes that as the
        // signal to stop its action.
        val session = authStore.read() ?: return null
        val now = System.currentTimeMillis()
        val current = authStore.read()
        // The session comes back unchanged while more than 60,000 ms of validity remain. With
        // expiresAt 90,000 ms ahead, now is below expiresAt − 60,000, so no refresh happens. With
        // 30,000 ms left, the refresh runs.
        if (current == null || now < current.expiresAt - 60000L) {
            return session
        }
        // The refresh uses the username, deviceId and refreshToken of the stored session. An
        // exception thrown here reaches the caller, and each caller in this class catches it.
        val result = clientProvider.value.refreshSession(session.username, session.deviceId, session.refreshToken)
        if (result is AuthSuccess) {
            authStore.save(result.session)
            return result.session
        }
        // If the refresh returns anything other than AuthSuccess, the old stored session is
        // returned, and the caller goes on with the token it already had.
        return session
    }

    companion object {
        /**
         * Lets code that holds only the activity run the same refresh; it delegates to the
         * instance method.
         */
        suspend fun refreshSessionIfNeeded(activity: MainActivity): AuthSession? = activity.refreshSessionIfNeeded()
    }

    /**
     * Local teardown only: it closes the bridge, hides the card and toasts. The detach button's
     * handler tells the coordinator afterwards, using the token it kept on its tag.
     */
    private fun detachRemote() {
        remoteSession?.close()
        remoteSession = null
        findViewById<View>(R.id.active_remote_card).visibility = View.GONE
        Toast.makeText(this, "Remote device detached", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the whole UI in one pass: it refreshes the session, requests permissions, wires every
     * button of the five tabs, opens tab 0 and then handles a nullport deep link.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Refresh the stored session on a background IO thread
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher before the layout is set, and its result is discarded. Its
            // only effect is that a near-expiry stored session gets refreshed and saved.
            refreshSessionIfNeeded()
        }

        setContentView(R.layout.activity_main)

        // Request required dynamic Android permissions in one request, the notification permission
        // first: the platform drops a second request made while one is showing.
        val permissionsToRequest = mutableListOf<String>()
        // On Android 13 and later, the per-media read permissions and NEARBY_WIFI_DEVICES are
        // used. Older versions use READ_EXTERNAL_STORAGE, and WRITE_EXTERNAL_STORAGE only up to
        // Android 10 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }

        // Microphone access is requested on every API level.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA)
        }
        // Android 12 (S) and later use the Bluetooth runtime permissions. Earlier versions use
        // fine location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        // Only permissions that are not yet granted are requested, and an empty list shows no
        // dialog. The grant results under request code 101 are not read anywhere in this class.
        if (permissionsToRequest.isNotEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 101)
        }

        // Ask to be exempted from battery optimizations
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The comparison with false also skips the prompt when PowerManager is null.
        if (pm?.isIgnoringBatteryOptimizations(packageName) == false) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                // The settings screen may be missing on some devices; the
                // ActivityNotFoundException that startActivity then throws is caught below.
                startActivity(intent)
            } catch (_: Exception) {
                // Ignore if intent not supported on device
            }
        }

        // Display version name
        try {
            findViewById<TextView>(R.id.app_version_tag)?.text = "v1.0.109"
        } catch (_: Exception) {}

        // Login buttons
        findViewById<Button>(R.id.btn_do_login).setOnClickListener {
            // The username is trimmed but the password is not, so leading or trailing spaces in a
            // password are sent as typed.
            val usernameVal = findViewById<EditText>(R.id.input_username).text?.toString()?.trim() ?: ""
            val passwordVal = findViewById<EditText>(R.id.input_password).text?.toString() ?: ""
            val messageField = findViewById<TextView>(R.id.login_message)
            if (usernameVal.isBlank() || passwordVal.isBlank()) {
                messageField.text = "Username and password are required."
                return@setOnClickListener
            }
            messageField.text = "Connecting to coordinator..."
            // Runs on the main dispatcher while login suspends, so messageField is updated
            // directly.
            lifecycleScope.launch {
                try {
                    val result = clientProvider.value.login(usernameVal, passwordVal)
                    if (result is AuthSuccess) {
                        // The session is saved before checkAuthState runs, because checkAuthState
                        // reads the store to decide whether to show the login card or the app
                        // container.
                        authStore.save(result.session)
                        checkAuthState()
                        messageField.text = "Signed in successfully."
                    } else {
                        messageField.text = "Sign in failed."
                    }
                } catch (e: Exception) {
                    messageField.text = "Sign in failed: ${e.message}"
                }
            }
        }
        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            // After the store is cleared, checkAuthState hides the app container and shows the
            // login card.
            authStore.clear()
            checkAuthState()
            Toast.makeText(this, "Logged out successfully.", Toast.LENGTH_SHORT).show()
        }

        // Tabs setup
        findViewById<Button>(R.id.tab_btn_share).setOnClickListener { selectTab(0) }
        // These indices must match the order of the button and content lists in selectTab: 0
        // share, 1 network, 2 screen, 3 files, 4 diagnostics.
        findViewById<Button>(R.id.tab_btn_network).setOnClickListener { selectTab(1) }
        findViewById<Button>(R.id.tab_btn_screen).setOnClickListener { selectTab(2) }
        findViewById<Button>(R.id.tab_btn_files).setOnClickListener { selectTab(3) }
        findViewById<Button>(R.id.tab_btn_diag).setOnClickListener { selectTab(4) }

        // 1. Audio Device Headset config toggles
        val checkAudioShare = findViewById<CheckBox>(R.id.check_share_audio_device)
        val audioConfigCard = findViewById<View>(R.id.audio_device_share_card)
        val usbHardwareCard = findViewById<View>(R.id.usb_hardware_card)
        
        // Keeps exactly one of the two cards visible: the audio card while the box is checked, the
        // USB hardware card otherwise.
        checkAudioShare.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                audioConfigCard.visibility = View.VISIBLE
                usbHardwareCard.visibility = View.GONE
            } else {
                audioConfigCard.visibility = View.GONE
                usbHardwareCard.visibility = View.VISIBLE
            }
        }

        // 2. Audio headset share button
        findViewById<Button>(R.id.btn_share_audio).setOnClickListener {
            val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
            // Takes the first audio-class device that deviceList yields. deviceList is a HashMap,
            // so with two headsets attached, which one is chosen depends on its iteration order.
            val audioDevice = usbManager?.deviceList?.values?.firstOrNull { isAudioDevice(it) }
            if (audioDevice == null) {
                Toast.makeText(this, "No USB audio device connected", Toast.LENGTH_SHORT).show()
                // Without a headset, the phone's own microphone and speaker are shared instead.
                findViewById<View>(R.id.active_share_card).visibility = View.VISIBLE
                // The share card is shown before shareAudioBridge runs, and the bridge writes its
                // status and token into the two views passed to it.
                lifecycleScope.launch {
                    shareAudioBridge(this@MainActivity, findViewById(R.id.usb_status_details), findViewById(R.id.active_share_token_text))
                }
            } else {
                // If the headset lacks permission, startHardwareShare only requests it; the share
                // then starts from usbReceiver once the grant arrives.
                startHardwareShare(audioDevice)
            }
        }
        
        // 3. USB device port adapters hardware buttons
        findViewById<Button>(R.id.usb_refresh_button).setOnClickListener {
            refreshUsbDevices()
        }

        findViewById<Button>(R.id.usb_stop_button).setOnClickListener {
            stopSharing()
        }

        findViewById<Button>(R.id.btn_copy_token).setOnClickListener {
            // Reads the field once so the null check and the copy use the same value.
            val token = shareToken
            if (!token.isNullOrEmpty()) {
                copyToClipboard("STP Session Token", token)
            } else {
                Toast.makeText(this, "No token available to copy", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.btn_refresh_hw_token)?.setOnClickListener {
            if (shareSessionId != null && shareToken != null) {
                Toast.makeText(this, "Refreshed Device Seat registration", Toast.LENGTH_SHORT).show()
            }
        }

        // 4. Nodes Mesh Overlays Controls
        findViewById<Button>(R.id.btn_attach_remote).setOnClickListener {
            // The attach, VPN join, screen join and file join dialogs all follow this pattern: a
            // padded EditText, and a trimmed token that is ignored when empty.
            val input = EditText(this).apply {
                hint = "Paste Guest Token"
                setPadding(30, 30, 30, 30)
            }
            android.app.AlertDialog.Builder(this)
                .setTitle("Attach Guest Device")
                .setView(input)
                .setPositiveButton("Attach") { _, _ ->
                    val token = input.text?.toString()?.trim() ?: ""
                    if (token.isNotEmpty()) {
                        Toast.makeText(this, "Attaching via token: $token", Toast.LENGTH_SHORT).show()
                        findViewById<View>(R.id.active_remote_card).visibility = View.VISIBLE
                        // The token is kept on the detach button's tag so that detaching later can
                        // tell the coordinator which peer to drop.
                        findViewById<Button>(R.id.btn_detach_remote).tag = token
                        lifecycleScope.launch {
                            try {
                                // The card is already visible when attachPeer runs. A failure
                                // writes its message into attached_device_details and leaves the
                                // card shown.
                                attachPeer(this@MainActivity, token)
                            } catch (e: Exception) {
                                findViewById<TextView>(R.id.attached_device_details).text = "Attach failed: ${e.message}"
                            }
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        
        findViewById<Button>(R.id.btn_detach_remote).setOnClickListener {
            // Local teardown runs first, even without a tag. With no token, the handler stops
            // there. A detachPeer failure is swallowed by runCatching.
            detachRemote()
            val token = it.tag as? String ?: return@setOnClickListener
            lifecycleScope.launch { runCatching { detachPeer(this@MainActivity, token) } }
        }

        // VPN Mesh Button
        findViewById<Button>(R.id.btn_launch_vpn_mesh).setOnClickListener {
            lifecycleScope.launch {
                try {
                    // Any exception from starting the VPN host becomes a long toast.
                    shareVpn(this@MainActivity)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Failed to launch VPN mesh: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<Button>(R.id.btn_stop_vpn_host).setOnClickListener { stopVpnHost() }

        findViewById<Button>(R.id.btn_generate_next_vpn_token).setOnClickListener {
            // Does nothing while no VPN host session exists.
            val sessId = vpnSessionId ?: return@setOnClickListener
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    val res = clientProvider.value.generateNextVpnToken(session, sessId)
                    // The new token replaces both the stored host key and the displayed one, so
                    // the copy button then copies the new value.
                    vpnHostToken = res.token
                    findViewById<TextView>(R.id.vpn_host_token_text).text = res.token
                    Toast.makeText(this@MainActivity, "New peer token registered", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        findViewById<Button>(R.id.btn_copy_vpn_token).setOnClickListener {
            val token = vpnHostToken
            if (!token.isNullOrEmpty()) {
                copyToClipboard("VPN Proxy Host Key", token)
            } else {
                Toast.makeText(this, "No VPN host token to copy", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.btn_join_vpn_mesh).setOnClickListener {
            val input = EditText(this).apply {
                hint = "Paste Proxy Guest Token"
                setPadding(30, 30, 30, 30)
            }
            android.app.AlertDialog.Builder(this)
                .setTitle("Join Secure VPN Mesh")
                .setView(input)
                .setPositiveButton("Join") { _, _ ->
                    val token = input.text?.toString()?.trim() ?: ""
                    // An empty token starts nothing.
                    if (token.isEmpty()) return@setPositiveButton
                    lifecycleScope.launch {
                        try {
                            // The token resolves to the share: its id, key and the guest's addresses.
                            val session = refreshSessionIfNeeded() ?: return@launch
                            val share = clientProvider.value.joinShare(session, token)
                            // The service gets the guest role, the share's session id and key,
                            // both virtual addresses and the current access token in one intent.
                            val intent = Intent(this@MainActivity, NullPortVpnService::class.java).apply {
                                action = "app.nullport.endpoint.START_VPN"
                                putExtra(NullPortVpnService.EXTRA_VPN_TOKEN, token)
                                putExtra(NullPortVpnService.EXTRA_SESSION_ID, share.sessionId)
                                putExtra("extra_virtual_ip", share.virtualIp)
                                putExtra("extra_peer_virtual_ip", share.peerVirtualIp)
                                putExtra("extra_p2p_session_key", share.p2pSessionKey)
                                putExtra("extra_access_token", session.accessToken)
                                putExtra("extra_relay_role", "guest")
                            }
                            // Without VPN consent yet, the tunnel starts once the user grants it.
                            val consent = android.net.VpnService.prepare(this@MainActivity)
                            // prepare returns null once the user has already granted VPN consent,
                            // and then the service starts directly. Otherwise the intent waits in
                            // pendingVpnIntent until onActivityResult sees request 1001.
                            if (consent != null) {
                                pendingVpnIntent = intent
                                startActivityForResult(consent, 1001)
                            } else startService(intent)
                            // The toast and the guest card appear in both branches, including
                            // while consent is still pending.
                            Toast.makeText(this@MainActivity, "VPN Guest tunnel routing to host!", Toast.LENGTH_SHORT).show()
                            findViewById<View>(R.id.vpn_guest_details_card).visibility = View.VISIBLE
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "Failed to join VPN mesh: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        findViewById<Button>(R.id.btn_disconnect_vpn_guest).setOnClickListener {
            // Sends the same STOP_VPN action that stopVpnHost sends, so the service gets one stop
            // command for both host and guest.
            startService(Intent(this, NullPortVpnService::class.java).setAction("app.nullport.endpoint.STOP_VPN"))
            findViewById<View>(R.id.vpn_guest_details_card).visibility = View.GONE
        }
        
        // 5. Screen Broadcast HOST Controller events
        findViewById<Button>(R.id.btn_start_screen_host).setOnClickListener {
            // The user's consent comes back in onActivityResult under request code 8770, together
            // with the projection data that the service needs.
            val mgr = getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE) as android.media.projection.MediaProjectionManager
            startActivityForResult(mgr.createScreenCaptureIntent(), 8770)
        }
        
        findViewById<Button>(R.id.btn_stop_screen_host).setOnClickListener { stopScreenBroadcast() }
        
        findViewById<Button>(R.id.btn_copy_screen_token).setOnClickListener {
            // Both copy buttons copy the same screenToken under different clipboard labels.
            val token = screenToken
            if (!token.isNullOrEmpty()) {
                copyToClipboard("Screen Broadcast Host Key", token)
            }
        }
        
        findViewById<Button>(R.id.btn_copy_screen_link).setOnClickListener {
            val token = screenToken
            if (!token.isNullOrEmpty()) {
                copyToClipboard("Screen Broadcast Link", token)
            }
        }
        
        findViewById<Button>(R.id.btn_screen_accessibility_settings).setOnClickListener {
            // Opens the system accessibility settings; nothing in this class checks whether the
            // user enables anything there.
            startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        
        // 6. Screen Broadcast GUEST Controller events
        findViewById<Button>(R.id.btn_join_screen).setOnClickListener {
            val input = EditText(this).apply {
                hint = "Paste Screen Host Token"
                setPadding(30, 30, 30, 30)
            }
            android.app.AlertDialog.Builder(this)
                .setTitle("Open Remote Screen Mirror")
                .setView(input)
                .setPositiveButton("Proceed") { _, _ ->
                    val token = input.text?.toString()?.trim() ?: ""
                    if (token.isNotEmpty()) {
                        // The container, token text and disabled button are set before the join
                        // runs. The join button is enabled again only by the disconnect button.
                        findViewById<View>(R.id.screen_guest_details_container).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.screen_guest_token).text = token
                        findViewById<Button>(R.id.btn_join_screen).isEnabled = false
                        lifecycleScope.launch {
                            try {
                                val session = refreshSessionIfNeeded() ?: return@launch
                                // joinShare turns the pasted token into the share's session id,
                                // which names the relay path below.
                                val share = clientProvider.value.joinShare(session, token)
                                // Frames of the host arrive on the share's relay path; input goes back on it.
                                val viewer = unnamed.ViewerCallback("/ws/screen/${share.sessionId}", session.accessToken)
                                // Viewer and controller refer to each other. The controller is
                                // built with the viewer, and the viewer's controller field is set
                                // right after.
                                val controller = RemoteScreenController(findViewById(R.id.screen_guest_view), findViewById(R.id.screen_guest_status), viewer)
                                viewer.controller = controller
                                // Text typed into screen_guest_keys goes to the controller through
                                // the watcher.
                                findViewById<EditText>(R.id.screen_guest_keys).addTextChangedListener(unnamed.KeyTextWatcher(controller))
                                controller.setConnected(true)
                                // Both are kept so that the disconnect button can release the
                                // controller and close the session.
                                screenSession = viewer.session
                                remoteScreen = controller
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity, "Screen mirror failed: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        findViewById<Button>(R.id.btn_disconnect_screen_guest).setOnClickListener {
            // The controller is released before its session is closed, and both fields are cleared
            // so a second press does nothing.
            remoteScreen?.release()
            remoteScreen = null
            screenSession?.close()
            screenSession = null
            findViewById<View>(R.id.screen_guest_details_container).visibility = View.GONE
            findViewById<Button>(R.id.btn_join_screen).isEnabled = true
        }

        // 7. File sharing folder browser setup
        findViewById<TextView>(R.id.file_host_folder_path).text = downloadDir.absolutePath

        // Only shows the current folder; the shared folder is always downloadDir.
        findViewById<Button>(R.id.btn_choose_share_folder).setOnClickListener {
            android.app.AlertDialog.Builder(this)
                .setTitle("Share Folder Location")
                .setMessage("Current sharing folder:\n${downloadDir.absolutePath}")
                .setPositiveButton("OK", null)
                .show()
        }

        findViewById<Button>(R.id.btn_start_file_host).setOnClickListener {
            // The same button starts and stops sharing; a running host is stopped instead of a
            // second one being started.
            if (fileHost?.running?.get() == true) {
                stopFileHost()
                return@setOnClickListener
            }
            
            try {
                // LanFileHost serves downloadDir. Only an IOException from creating or starting it
                // is caught, and in that case fileHost stays unchanged.
                val host = LanFileHost(downloadDir)
                host.start()
                fileHost = host
                
                findViewById<View>(R.id.file_host_invitation_card).visibility = View.VISIBLE
                // The token shown here is the one the copy button later reads back from this
                // TextView.
                findViewById<TextView>(R.id.file_host_token).text = host.token
                
                Toast.makeText(this, "File sharing started", Toast.LENGTH_SHORT).show()
            } catch (e: java.io.IOException) {
                Toast.makeText(this, "Failed to start file sharing: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.btn_stop_file_host).setOnClickListener { stopFileHost() }

        findViewById<Button>(R.id.btn_copy_file_token).setOnClickListener {
            // The token is read from the TextView, so the "Broadcast stopped" placeholder that
            // stopFileHost writes has to be excluded from copying.
            val tok = findViewById<TextView>(R.id.file_host_token).text.toString()
            if (tok.isNotEmpty() && tok != "Broadcast stopped") {
                copyToClipboard("Folder Access key", tok)
            }
        }

        // 8. Guest file share viewer setup
        findViewById<Button>(R.id.btn_join_file_share).setOnClickListener {
            val input = EditText(this).apply {
                hint = "Paste Host Token"
                setPadding(30, 30, 30, 30)
            }
            android.app.AlertDialog.Builder(this)
                .setTitle("Connect to file broadcast host")
                .setView(input)
                .setPositiveButton("Connect") { _, _ ->
                    val tok = input.text?.toString()?.trim() ?: ""
                    if (tok.isNotEmpty()) {
                        findViewById<View>(R.id.remote_file_list_container).visibility = View.VISIBLE
                        val joinButton = findViewById<Button>(R.id.btn_join_file_share)
                        // Disabling the button prevents a second join. The disconnect button
                        // enables it again and clears the tag.
                        joinButton.isEnabled = false
                        // Kept on the button so the list can be reloaded later
                        joinButton.tag = tok
                        // Lists the host's files into remote_file_list_container, which was made
                        // visible just above.
                        loadRemoteFiles(tok)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        findViewById<Button>(R.id.btn_refresh_remote_files).setOnClickListener {
            // Without a stored token, for example after a disconnect, the refresh button does
            // nothing.
            val tok = findViewById<Button>(R.id.btn_join_file_share).tag as? String
            if (tok != null) {
                loadRemoteFiles(tok)
            }
        }

        findViewById<Button>(R.id.btn_disconnect_file_guest).setOnClickListener {
            findViewById<View>(R.id.remote_file_list_container).visibility = View.GONE
            val joinButton = findViewById<Button>(R.id.btn_join_file_share)
            joinButton.isEnabled = true
            // Clearing the tag stops the refresh button from reloading the old host.
            joinButton.tag = null
            Toast.makeText(this, "Disconnected from shared guest host", Toast.LENGTH_SHORT).show()
        }

        // Default tab
        selectTab(0)

        // Handle nullport deep linking states
        val data = intent.data
        // Only links with scheme nullport, host open and exactly one path segment are acted on.
        // The path /app gives segment "app"; two or more segments give null, and nothing happens.
        if (data != null && data.scheme == "nullport" && data.host == "open") {
            val segments = data.pathSegments
            val segment = if (segments.size == 1) segments[0] else null
            when (segment) {
                // Opening the app itself needs nothing more
                "app" -> Unit
                "workspace" -> startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://workspace.example")))
            }
        }
    }

    /**
     * Handles the two consent flows started from this activity: VPN under 1001 and screen capture
     * under 8770.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // VPN consent granted: the tunnel that waited for it starts
        if (requestCode == 1001) {
            // pendingVpnIntent is cleared whether or not consent was granted, so a refusal drops
            // that join, and the user has to join again.
            if (resultCode == RESULT_OK) pendingVpnIntent?.let { ContextCompat.startForegroundService(this, it) }
            pendingVpnIntent = null
        }
        // Screen capture consent granted: start broadcasting
        if (requestCode == 8770 && resultCode == RESULT_OK && data != null) {
            // Capture consent alone starts nothing. A screen session must first be created on the
            // coordinator, and a failure there leaves the service unstarted.
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    // The coordinator returns the session id, which goes to the service, and the
                    // token, which the copy buttons hand out.
                    val screen = clientProvider.value.createScreenSession(session)
                    screenSessionId = screen.sessionId
                    screenToken = screen.token
                    val serviceIntent = Intent(this@MainActivity, ScreenBroadcastService::class.java)
                    serviceIntent.putExtra("extra_session_id", screen.sessionId)
                    // The consent result Intent is passed to the service as the projection data.
                    serviceIntent.putExtra("extra_projection_data", data)
                    ContextCompat.startForegroundService(this@MainActivity, serviceIntent)
                    findViewById<View>(R.id.screen_host_invitation_card).visibility = View.VISIBLE
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Screen broadcast failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so USB broadcasts are handled
     * only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Register Native Broadcast Action Intent Receiver
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("app.nullport.endpoint.ACTION_USB_PERMISSION_RESULT")
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while the system USB attach
            // and detach broadcasts still arrive. A failed registration is ignored.
            ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (_: Exception) {}
        
        // The auth state is re-checked on every resume, and the USB list is rebuilt only while a
        // session is stored.
        checkAuthState()
        if (authStore.read() != null) {
            refreshUsbDevices()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only this screen holds the file host, so its server socket closes with the screen.
        stopFileHost()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example after a failed registration in onResume; that exception is ignored here.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(usbReceiver)
        } catch (_: Exception) {}
    }

    /**
     * Every copy button goes through here; the label appears both in the clip and in the toast.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "$label copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces the container's contents with a loading line, then with one row per remote file
     * name. If the listing fails, the loading line becomes the error message and no rows are
     * added.
     */
    private fun loadRemoteFiles(token: String) {
        val container = findViewById<LinearLayout>(R.id.remote_file_list_container)
        container.removeAllViews()
        val loadingText = TextView(this)
        loadingText.text = "Loading remote file directory..."
        loadingText.setTextColor(ContextCompat.getColor(this, R.color.np_text_muted))
        loadingText.setPadding(10, 20, 10, 20)
        container.addView(loadingText)
        lifecycleScope.launch {
            try {
                val files = clientProvider.value.listRemoteFiles(token)
                // The loading line is removed only on success; an empty list leaves the container
                // empty.
                container.removeAllViews()
                for (name in files) {
                    val row = TextView(this@MainActivity)
                    row.text = name
                    row.setPadding(10, 20, 10, 20)
                    // A tap saves the file into this device's Downloads folder and toasts the result.
                    row.setOnClickListener {
                        // The download runs on the IO dispatcher; both outcomes switch to the main
                        // dispatcher to show their toast.
                        lifecycleScope.launch(Dispatchers.IO) {
                            // The remote name becomes a file of the same name in downloadDir.
                            val target = File(downloadDir, name)
                            try {
                                val saved = kotlin.jvm.internal.Ref.BooleanRef()
                                // The download's Boolean result is kept in a mutable holder and
                                // passed to the toast task, together with the target file and the
                                // file's URL.
                                saved.element = LanFileHost.download(token, name, target)
                                val toast = unnamed.DownloadToastTask(saved, this@MainActivity, target, LanFileHost.fileUrl(token, name), null)
                                kotlinx.coroutines.withContext(Dispatchers.Main, toast as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
                            } catch (e: Exception) {
                                // Any exception, including one from creating the target, is passed
                                // to the error toast task.
                                val toast = unnamed.ShowDownloadErrorToast(this@MainActivity, e, null)
                                kotlinx.coroutines.withContext(Dispatchers.Main, toast as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
                            }
                        }
                    }
                    container.addView(row)
                }
            } catch (e: Exception) {
                loadingText.text = "Failed to load remote files: ${e.message}"
            }
        }
    }

    /**
     * Without permission, this only requests access and returns. usbReceiver then calls this
     * method again when the grant arrives. With permission, it shows the share card and hands the
     * device to shareUsbDevice.
     */
    private fun startHardwareShare(device: UsbDevice) {
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        if (!usbManager.hasPermission(device)) {
            // Uses the existing UsbConnectionManager instance or creates one with the application
            // context.
            val connectionManager = UsbConnectionManager.instance ?: UsbConnectionManager(applicationContext)
            connectionManager.requestPermission(device)
            return
        }
        val shareCard = findViewById<View>(R.id.active_share_card)
        val titleText = findViewById<TextView>(R.id.active_share_title)
        val deviceNameText = findViewById<TextView>(R.id.active_share_device_name)
        val tokenText = findViewById<TextView>(R.id.active_share_token_text)
        val statusText = findViewById<TextView>(R.id.usb_status_details)
        titleText.text = "Hardware Share Active"
        statusText.text = "Initializing protected hardware relay…"
        shareCard.visibility = View.VISIBLE
        // productName is read inside runCatching so that a failed read falls back to "USB
        // Peripheral".
        val deviceLabel = runCatching { device.productName }.getOrNull() ?: "USB Peripheral"
        // IDs print as four-digit uppercase hex: vendorId 4660 and productId 22136 give
        // "(1234:5678)".
        deviceNameText.text = String.format("Device: %s (%04X:%04X)", deviceLabel, device.vendorId, device.productId)
        lifecycleScope.launch {
            try {
                // The card stays visible with a sign-in message when no session is stored.
                val session = refreshSessionIfNeeded()
                if (session == null) {
                    statusText.text = "Sign in to share hardware"
                    return@launch
                }
                shareUsbDevice(this@MainActivity, device, deviceLabel, statusText, tokenText)
            } catch (e: Exception) {
                statusText.text = "Hardware share failed: ${e.message}"
            }
        }
    }

    /**
     * Safe to call with no host running: the UI is still reset to its stopped state. The running
     * flag is cleared before the socket is closed, and an error while closing is ignored.
     */
    private fun stopFileHost() {
        val host = fileHost
        if (host != null) {
            host.running.set(false)
            try {
                host.serverSocket?.close()
            } catch (_: Exception) {}
            host.serverSocket = null
        }
        fileHost = null
        fileHostSession?.close()
        fileHostSession = null
        // This placeholder is the value that the copy button refuses to copy.
        findViewById<TextView>(R.id.file_host_token).text = "Broadcast stopped"
        findViewById<View>(R.id.file_host_invitation_card).visibility = View.GONE
    }

    /**
     * The service is stopped first. The session id is copied to a local so the coroutine still has
     * it after the fields are cleared below. A failure while closing on the coordinator is
     * ignored.
     */
    private fun stopScreenBroadcast() {
        stopService(Intent(this, ScreenBroadcastService::class.java))
        val sessionId = screenSessionId
        if (sessionId != null) {
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    clientProvider.value.closeScreenSession(session, sessionId)
                } catch (_: Exception) {}
            }
        }
        findViewById<View>(R.id.screen_host_invitation_card).visibility = View.GONE
        screenToken = null
        screenSessionId = null
        Toast.makeText(this, "Screen broadcast stopped", Toast.LENGTH_SHORT).show()
    }

    /**
     * Releases the share's relay on the coordinator in the background, then stops and closes the
     * audio objects right away. The share fields and the card are left unchanged.
     */
    private fun stopShareSession() {
        val sessionId = shareSessionId
        if (sessionId != null) {
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    clientProvider.value.releaseShareRelay(session, sessionId)
                } catch (_: Exception) {}
            }
        }
        audioStream?.stop()
        audioStream = null
        audioSession?.close()
        audioSession = null
    }

    /**
     * Full stop of the hardware share. The id is captured before the fields are cleared, so both
     * closeShareSession here and releaseShareRelay in stopShareSession run with it. The service
     * then gets STOP_SHARING, carrying the id when there is one.
     */
    private fun stopSharing() {
        val sessionId = shareSessionId
        if (sessionId != null) {
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    clientProvider.value.closeShareSession(session, sessionId)
                } catch (_: Exception) {}
            }
        }
        stopShareSession()
        val intent = Intent(this, NullPortShareService::class.java)
        intent.action = "app.nullport.endpoint.STOP_SHARING"
        if (sessionId != null) {
            intent.putExtra("extra_session_id", sessionId)
        }
        startService(intent)
        findViewById<View>(R.id.active_share_card).visibility = View.GONE
        shareSessionId = null
        shareToken = null
        sharedDeviceName = null
        // The lists are rebuilt after the fields are cleared, so no row still shows Disconnect or
        // Busy.
        refreshUsbDevices()
        Toast.makeText(this, "Sharing stopped", Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancels the local tunnel job, closes the coordinator session in the background with the
     * captured id, sends STOP_VPN to the service, and clears the host fields.
     */
    private fun stopVpnHost() {
        vpnTunnel?.cancel()
        vpnTunnel = null
        val sessionId = vpnSessionId
        if (sessionId != null) {
            lifecycleScope.launch {
                try {
                    val session = refreshSessionIfNeeded() ?: return@launch
                    clientProvider.value.closeVpnSession(session, sessionId)
                } catch (_: Exception) {}
            }
        }
        startService(Intent(this, NullPortVpnService::class.java).setAction("app.nullport.endpoint.STOP_VPN"))
        findViewById<View>(R.id.vpn_host_invitation_card).visibility = View.GONE
        vpnHostToken = null
        vpnSessionId = null
        Toast.makeText(this, "VPN Host stopped", Toast.LENGTH_SHORT).show()
    }

    /**
     * Switches between the login card and the app container based only on whether the store holds
     * a session.
     */
    private fun checkAuthState() {
        val session = authStore.read()
        val loginCard = findViewById<View>(R.id.logged_out_card)
        val appContainer = findViewById<View>(R.id.loggedInContainer)
        val chip = findViewById<TextView>(R.id.header_presence_chip)

        if (session == null) {
            loginCard.visibility = View.VISIBLE
            appContainer.visibility = View.GONE
            chip.text = "Not Signed In"
            chip.setTextColor(ContextCompat.getColor(this, R.color.np_text_secondary))
        } else {
            loginCard.visibility = View.GONE
            appContainer.visibility = View.VISIBLE
            chip.text = "🟢 Online"
            chip.setTextColor(ContextCompat.getColor(this, R.color.np_green))
            
            findViewById<TextView>(R.id.profile_username).text = session.username
            // The avatar shows the first character of the username in uppercase; an empty username
            // gives empty text.
            findViewById<TextView>(R.id.profile_avatar).text = session.username.take(1).uppercase()
        }
    }

    /**
     * Shows the content view at index and hides the others. An index outside 0 to 4 hides all
     * five. For example, index 2 selects the screen tab's button and content.
     */
    private fun selectTab(index: Int) {
        val tabBtns = listOf(
            findViewById<Button>(R.id.tab_btn_share),
            findViewById<Button>(R.id.tab_btn_network),
            findViewById<Button>(R.id.tab_btn_screen),
            findViewById<Button>(R.id.tab_btn_files),
            findViewById<Button>(R.id.tab_btn_diag)
        )
        val contentContainers = listOf(
            findViewById<View>(R.id.tab_share_content),
            findViewById<View>(R.id.tab_network_content),
            findViewById<View>(R.id.tab_screen_content),
            findViewById<View>(R.id.tab_files_content),
            findViewById<View>(R.id.tab_diag_content)
        )
        
        tabBtns.forEachIndexed { i, btn ->
            btn.backgroundTintList = null
            if (i == index) {
                btn.setBackgroundResource(R.drawable.bg_tab_selected)
                btn.setTextColor(Color.parseColor("#0B0F19"))
                contentContainers[i].visibility = View.VISIBLE
            } else {
                btn.setBackgroundResource(R.drawable.bg_tab_unselected)
                btn.setTextColor(Color.parseColor("#FFFFFF"))
                contentContainers[i].visibility = View.GONE
            }
        }

        // Opening the share tab rebuilds the USB lists, so permission changes made elsewhere show
        // up.
        if (index == 0) {
            refreshUsbDevices()
        }
    }

    /**
     * Rebuilds both device lists from scratch on each call. Devices are sorted by deviceName so
     * that rows keep a stable order between rebuilds.
     */
    fun refreshUsbDevices() {
        val usbManager = getSystemService(Context.USB_SERVICE) as? android.hardware.usb.UsbManager
        val devices = usbManager?.deviceList?.values?.sortedBy { it.deviceName } ?: emptyList<android.hardware.usb.UsbDevice>()
        
        val container = findViewById<LinearLayout>(R.id.usb_device_list_container)
        val emptyStateText = findViewById<TextView>(R.id.usb_empty_state_text)
        
        val audioUsbContainer = findViewById<LinearLayout>(R.id.audio_usb_devices_container)
        val audioEmptyState = findViewById<TextView>(R.id.audio_usb_empty_state_text)
        
        // Null-safe because the lookups use findViewById; the containers are only filled when
        // found.
        container?.removeAllViews()
        audioUsbContainer?.removeAllViews()

        if (devices.isEmpty()) {
            emptyStateText?.visibility = View.VISIBLE
        } else {
            emptyStateText?.visibility = View.GONE
            
            for (device in devices) {
                val row = layoutInflater.inflate(R.layout.item_usb_device, container, false)
                
                val iconText = row.findViewById<TextView>(R.id.device_item_icon)
                val titleText = row.findViewById<TextView>(R.id.device_item_title)
                val subtitleText = row.findViewById<TextView>(R.id.device_item_subtitle)
                val actionBtn = row.findViewById<Button>(R.id.device_item_action_btn)
                
                // A blank or unreadable product name becomes null, so the title falls back to the
                // vendor and product IDs.
                val name = runCatching { device.productName }.getOrNull()?.takeIf { it.isNotBlank() }
                val manufacturer = runCatching { device.manufacturerName }.getOrNull()?.takeIf { it.isNotBlank() }
                val vidPid = "%04X:%04X".format(device.vendorId, device.productId)

                val isAudio = isAudioDevice(device)
                
                // Automatically map icons and base descriptions
                if (isAudio) {
                    iconText?.text = "🎧"
                    titleText.text = name ?: "USB Audio ($vidPid)"
                } else {
                    iconText?.text = "🔌"
                    titleText.text = name ?: "USB Device ($vidPid)"
                }

                // With a share running, the row whose deviceName equals sharedDeviceName is the
                // shared one and every other row is in conflict. For shareSessionId "s1" and
                // sharedDeviceName "/dev/bus/usb/001/002", that device shows Disconnect and
                // "/dev/bus/usb/001/003" is disabled. With no share, neither flag is set.
                val isSharedDevice = shareSessionId != null && sharedDeviceName == device.deviceName
                val isConflictingDevice = shareSessionId != null && sharedDeviceName != device.deviceName
                val hasPermission = usbManager?.hasPermission(device) == true

                // The shared state is checked before permission, so the active device always
                // offers Disconnect.
                if (isSharedDevice) {
                    val typeLabel = if (isAudio) "🎧 ACTIVE AUDIO" else "🟢 ACTIVE SESSION"
                    // The subtitle falls back to the session id when no token is stored.
                    subtitleText.text = "$vidPid • $typeLabel • Token: ${shareToken ?: shareSessionId}"
                    actionBtn.text = "Disconnect"
                    actionBtn.setBackgroundResource(R.drawable.bg_button_danger)
                    actionBtn.backgroundTintList = null
                    actionBtn.isEnabled = true
                    actionBtn.setOnClickListener {
                        stopSharing()
                    }
                } else if (!hasPermission) {
                    val typeLabel = if (isAudio) "🎧 USB Audio Headset" else (manufacturer ?: "Interface count: ${device.interfaceCount}")
                    subtitleText.text = "$vidPid • $typeLabel"
                    actionBtn.text = "Grant Access"
                    actionBtn.setBackgroundResource(R.drawable.bg_button_secondary)
                    actionBtn.backgroundTintList = null
                    // While another device is being shared, even Grant Access is disabled.
                    actionBtn.isEnabled = !isConflictingDevice

                    actionBtn.setOnClickListener {
                        val connectionManager = UsbConnectionManager.instance ?: UsbConnectionManager(applicationContext)
                        connectionManager.requestPermission(device)
                    }
                } else {
                    // Permission IS granted
                    val typeLabel = if (isAudio) "🎧 USB Audio Headset (Playback & Capture)" else (manufacturer ?: "Interface count: ${device.interfaceCount}")
                    subtitleText.text = "$vidPid • $typeLabel"
                    // Shows "Busy" on a disabled button, and the button's wording otherwise
                    // depends on whether the device is audio.
                    actionBtn.text = if (isConflictingDevice) "Busy" else (if (isAudio) "Share Audio Device" else "Share Device")
                    actionBtn.setBackgroundResource(R.drawable.bg_button_primary)
                    actionBtn.backgroundTintList = null
                    actionBtn.isEnabled = !isConflictingDevice
                    
                    actionBtn.setOnClickListener {
                        startHardwareShare(device)
                    }
                }
                container?.addView(row)
            }
        }
        
        // ── Refresh filtered Audio hardware section panel 🎧 ────────────────────
        val audioDevices = devices.filter { isAudioDevice(it) }
        // Audio devices appear in both lists. This section applies the same shared, conflict and
        // permission rules, with headset wording.
        if (audioDevices.isEmpty()) {
            audioEmptyState?.visibility = View.VISIBLE
        } else {
            audioEmptyState?.visibility = View.GONE
            for (device in audioDevices) {
                // When the audio container is missing, this return leaves the method; nothing
                // follows the loop, so no other work is skipped.
                val audioContainer = audioUsbContainer ?: return
                val row = layoutInflater.inflate(R.layout.item_usb_device, audioContainer, false)
                
                val iconText = row.findViewById<TextView>(R.id.device_item_icon)
                val titleText = row.findViewById<TextView>(R.id.device_item_title)
                val subtitleText = row.findViewById<TextView>(R.id.device_item_subtitle)
                val actionBtn = row.findViewById<Button>(R.id.device_item_action_btn)
                
                val name = runCatching { device.productName }.getOrNull()?.takeIf { it.isNotBlank() }
                val vidPid = "%04X:%04X".format(device.vendorId, device.productId)

                iconText?.text = "🎧"
                titleText.text = name ?: "USB Audio ($vidPid)"
                
                val isSharedDevice = shareSessionId != null && sharedDeviceName == device.deviceName
                val isConflictingDevice = shareSessionId != null && sharedDeviceName != device.deviceName
                val hasPermission = usbManager?.hasPermission(device) == true

                if (isSharedDevice) {
                    // Shows the token, or the session id when no token is stored, the same as in
                    // the general list.
                    subtitleText.text = "$vidPid • 🎧 Active USB Headset (Play & Record) • 🟢 ACTIVE • Token: ${shareToken ?: shareSessionId}"
                    actionBtn.text = "Disconnect"
                    actionBtn.setBackgroundResource(R.drawable.bg_button_danger)
                    actionBtn.backgroundTintList = null
                    actionBtn.isEnabled = true
                    actionBtn.setOnClickListener {
                        stopSharing()
                    }
                } else if (!hasPermission) {
                    subtitleText.text = "$vidPid • 🎧 USB Audio Headset • Permission Required"
                    actionBtn.text = "Grant Access"
                    actionBtn.setBackgroundResource(R.drawable.bg_button_secondary)
                    actionBtn.backgroundTintList = null
                    // As in the general list, Grant Access stays disabled while a different device
                    // is shared.
                    actionBtn.isEnabled = !isConflictingDevice
                    actionBtn.setOnClickListener {
                        val connectionManager = UsbConnectionManager.instance ?: UsbConnectionManager(applicationContext)
                        connectionManager.requestPermission(device)
                    }
                } else {
                    subtitleText.text = "$vidPid • 🎧 USB Audio Headset (Playback & Capture)"
                    actionBtn.text = if (isConflictingDevice) "Busy" else "🎧 Share Audio Headset"
                    actionBtn.setBackgroundResource(R.drawable.bg_button_primary)
                    actionBtn.backgroundTintList = null
                    actionBtn.isEnabled = !isConflictingDevice
                    // Starting the share from either list goes through the same permission check
                    // in startHardwareShare.
                    actionBtn.setOnClickListener {
                        startHardwareShare(device)
                    }
                }
                audioContainer.addView(row)
            }
        }
    }

}
