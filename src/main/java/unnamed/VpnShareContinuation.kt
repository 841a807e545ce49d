/*
 * Creates a VPN share for a fixed subnet and shows its invitation token. It then starts the VPN
 * service, or defers the start until the user grants consent. Finally it launches a coroutine that
 * polls the share until the coordinator reports it ended. The deferred intent and the watcher job
 * are stored on the activity so they outlive this call.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.nullport.endpoint.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale

internal suspend fun shareVpn(activity: app.nullport.endpoint.MainActivity) {
        val session = app.nullport.endpoint.MainActivity.refreshSessionIfNeeded(activity) ?: return
        // Only the subnet is sent; the default host and peer addresses below both lie inside this
        // /24.
        val virtualSubnet = "10.150.161.0/24"

        val requestPayload = org.json.JSONObject()
            .put("virtual_subnet", virtualSubnet)

        when (val result = activity.coordinatorClient.createShare(session, "vpn", requestPayload)) {
            is ApiError -> {
                // Errors appear as a long toast, and no activity state changes.
                android.widget.Toast.makeText(activity, "VPN create failed: ${result.message}", android.widget.Toast.LENGTH_LONG).show()
            }
            is ApiSuccess -> {
                val shareSession = result.data
                activity.vpnSessionId = shareSession.sessionId
                activity.vpnHostToken = shareSession.token
                
                activity.findViewById<TextView>(R.id.vpn_host_token_text).text = shareSession.token
                activity.findViewById<View>(R.id.vpn_host_invitation_card).visibility = View.VISIBLE

                // Start NullPortVpnService
                val hostIp = shareSession.virtualIp ?: "10.150.161.1"
                // Addresses from the coordinator are used when present; the defaults apply only
                // when the response leaves them null.
                val peerIp = shareSession.peerVirtualIp ?: "10.150.161.2"
                
                // VpnService.prepare returns null once consent has been granted, otherwise an
                // intent for the consent dialog. The dialog's result returns with request code
                // 1001.
                val prepareVpnIntent = android.net.VpnService.prepare(activity)
                if (prepareVpnIntent != null) {
                    // Start the system VPN binding dialog prompt if needed
                    activity.startActivityForResult(prepareVpnIntent, 1001)
                }

                val intent = Intent(activity, app.nullport.endpoint.service.NullPortVpnService::class.java).apply {
                    action = "app.nullport.endpoint.START_VPN"
                    putExtra("extra_session_id", shareSession.sessionId)
                    putExtra("extra_virtual_ip", hostIp)
                    putExtra("extra_peer_virtual_ip", peerIp)
                    putExtra("extra_p2p_session_key", shareSession.p2pSessionKey)
                    // Unlike the USB path, the user's session token goes to the service here,
                    // along with the host relay role.
                    putExtra("extra_access_token", session.accessToken)
                    putExtra("extra_relay_role", "host")
                }
                // Without consent yet, the service starts from onActivityResult once it is granted.
                if (prepareVpnIntent != null) activity.pendingVpnIntent = intent else activity.startForegroundService(intent)

                // Restart the background watcher for this VPN session
                val vpnSessionId = shareSession.sessionId
                // Cancelling the previous watcher leaves one poll loop per activity. Because the
                // job lives in lifecycleScope, it also ends when the activity is destroyed.
                activity.vpnTunnel?.cancel()
                activity.vpnTunnel = activity.lifecycleScope.launch {
                    watchVpnSession(activity, vpnSessionId)
                }
                
                android.widget.Toast.makeText(activity, "VPN Mesh Subnet Online!", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

/**
 * Polls the VPN share every ten seconds; once the coordinator has it ended (or no longer knows
 * it), stops the tunnel and hides the invitation card.
 */
internal suspend fun watchVpnSession(activity: app.nullport.endpoint.MainActivity, sessionId: String) {
    // Status is lowercased before the check, so "Closed" or "ENDED" also match.
    val endStates = setOf("closed", "terminated", "ended", "completed")
    while (true) {
        // The delay comes first, so the first check happens ten seconds after launch.
        delay(10000L)
        // Losing the stored session ends polling without stopping the VPN.
        val session = activity.authStore.session() ?: return
        val status = try {
            activity.coordinatorClient.shareStatus(session, sessionId)
        } catch (e: IOException) {
            continue
        }
        // A null status is handled the same as an end state.
        if (status == null || status.optString("share_status").lowercase(Locale.ROOT) in endStates) {
            activity.startService(Intent(activity, app.nullport.endpoint.service.NullPortVpnService::class.java)
                .setAction("app.nullport.endpoint.STOP_VPN"))
            // This view change runs in the activity's lifecycleScope.
            activity.findViewById<View>(R.id.vpn_host_invitation_card).visibility = View.GONE
            return
        }
    }
}
