/*
 * Runnable that sets up a VPN tunnel for one session on its service. It configures a
 * VpnService.Builder with a session label, MTU, local address, a host route to the peer and, where
 * it can, a subnet route, then establishes the TUN interface. On success it stores the descriptor
 * and an output stream on the service, broadcasts CONNECTED and hands the input stream to the
 * service's connect. A null descriptor broadcasts ERROR and any exception is logged; both end in
 * stopVpn.
 */
package unnamed;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.nullport.endpoint.service.NullPortVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * TunnelStarter configures the virtual network interface through the Android VPN service builder
 * and hands the established TUN descriptor to the service's tunnel engine.
 */
public final class TunnelStarter implements Runnable {
    public final NullPortVpnService this$0;
    public final String $accessToken;
    public final String $peerVirtualIp;
    public final String $relayRole;
    public final String $sessionId;
    public final String $virtualIp;
    public final int $mtu;
    public final int $prefixLength;

    public TunnelStarter(NullPortVpnService this$0, String sessionId, int mtu, String virtualIp, int prefixLength, String peerVirtualIp, String relayRole, String accessToken) {
        this.this$0 = this$0;
        this.$sessionId = sessionId;
        this.$mtu = mtu;
        this.$virtualIp = virtualIp;
        this.$prefixLength = prefixLength;
        this.$peerVirtualIp = peerVirtualIp;
        this.$relayRole = relayRole;
        this.$accessToken = accessToken;
    }

    /**
     * Builds and establishes the TUN interface, then starts the tunnel on it.
     */
    @Override
    public final void run() {
        int mtu = this.$mtu;
        int prefixLength = this.$prefixLength;
        NullPortVpnService vpnService = this.this$0;
        // These null checks run before the try block, so a null argument throws without reaching
        // stopVpn.
        RuntimeHelpers.checkNotNullParameter(vpnService, "this$0");
        String tag = vpnService.logTag;
        String sessionId = this.$sessionId;
        RuntimeHelpers.checkNotNullParameter(sessionId, "$sessionId");
        String virtualIp = this.$virtualIp;
        RuntimeHelpers.checkNotNullParameter(virtualIp, "$virtualIp");
        String peerVirtualIp = this.$peerVirtualIp;
        RuntimeHelpers.checkNotNullParameter(peerVirtualIp, "$peerVirtualIp");
        String relayRole = this.$relayRole;
        RuntimeHelpers.checkNotNullParameter(relayRole, "$relayRole");
        String accessToken = this.$accessToken;
        RuntimeHelpers.checkNotNullParameter(accessToken, "$accessToken");
        try {
            // The /32 route sends only the single peer address into the tunnel, while the local
            // address takes the given prefix length.
            VpnService.Builder builder = vpnService.new Builder().setSession("NullPort VPN (" + sessionId + ")").setMtu(mtu)
                    .addAddress(virtualIp, prefixLength).addRoute(peerVirtualIp, 32);
            RuntimeHelpers.checkNotNullExpressionValue(builder, "addRoute(...)");
            List split = StringsKt.split(virtualIp, new String[]{"."}, false, 0);
            if (split.size() == 4) {
                String subnet = split.get(0) + "." + split.get(1) + "." + split.get(2) + ".0";
                try {
                    builder.addRoute(subnet, prefixLength);
                } catch (Exception e) {
                    Log.w(tag, "Could not add subnet route for " + subnet + "/" + prefixLength + ": " + e.getMessage());
                }
            }
            // establish returns null when the interface can't be created, for example when the app
            // isn't prepared for VPN use; that path reports and stops instead of throwing.
            ParcelFileDescriptor establish = builder.establish();
            if (establish == null) {
                Log.e(tag, "Android VpnService could not establish TUN interface. Please ensure another VPN is not locked in 'Always-on' mode in Android Settings, and that VPN permission is granted.");
                vpnService.broadcastState("ERROR", "Android VpnService could not establish TUN interface. Please ensure another VPN is not locked in 'Always-on' mode in Android Settings, and that VPN permission is granted.");
                vpnService.stopVpn();
            } else {
                vpnService.tunnelDescriptor = establish;
                Log.i(tag, "Established Android TUN interface (VIP: " + virtualIp + " -> Peer: " + peerVirtualIp + ", MTU: " + mtu + ")");
                vpnService.broadcastState("CONNECTED", "Connected as " + relayRole + ": " + virtualIp);
                // Both streams wrap the same TUN descriptor: reads return packets leaving the
                // device and writes inject packets into it.
                FileInputStream tunnelInput = new FileInputStream(establish.getFileDescriptor());
                vpnService.tunnelOutput = new FileOutputStream(establish.getFileDescriptor());
                vpnService.connect(sessionId, relayRole, accessToken, tunnelInput, mtu);
            }
        } catch (Exception e3) {
            // Any failure here, including one from connect, ends in stopVpn.
            Log.e(tag, "VPN engine encountered critical error: " + e3.getMessage(), e3);
            vpnService.stopVpn();
        }
    }
}
