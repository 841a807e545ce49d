/*
 * Shares a USB device through the coordinator. It derives a bus id from the device path and sends
 * the device's identifiers. On success it records the share on the activity and passes the share
 * details to a foreground service through an intent. A failure only updates the status view.
 */
package unnamed

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.widget.TextView

internal suspend fun shareUsbDevice(
    activity: app.nullport.endpoint.MainActivity,
    usbDevice: UsbDevice,
    productName: String,
    statusView: TextView,
    tokenView: TextView,
) {
        val session = app.nullport.endpoint.MainActivity.refreshSessionIfNeeded(activity) ?: return

        // Parse bus ID from device name
        val busId = try {
            // The last two path segments must parse as integers. A path ending in "/003/012"
            // becomes "3-12", because toInt drops leading zeros. Fewer than two segments, or a
            // non-numeric one, gives "1-1".
            val parts = usbDevice.deviceName.split("/")
            if (parts.size >= 2) "${parts[parts.size - 2].toInt()}-${parts[parts.size - 1].toInt()}"
            else "1-1"
        } catch (_: Throwable) { "1-1" }

        // Vendor and product ids go out as uppercase hex padded to four digits, so 0x1a2b becomes
        // "1A2B" and 0x5 becomes "0005".
        val requestPayload = org.json.JSONObject()
            .put("busid", busId)
            .put("device_name", usbDevice.deviceName)
            .put("vendor_id", String.format("%04X", usbDevice.vendorId))
            .put("product_id", String.format("%04X", usbDevice.productId))
            .put("product_name", productName)

        when (val result = activity.coordinatorClient.createShare(session, "usb", requestPayload)) {
            is ApiError -> statusView.text = "Share creation failed: ${result.message}"
            is ApiSuccess -> {
                val shareSession = result.data

                activity.shareSessionId = shareSession.sessionId
                activity.shareToken = shareSession.token
                activity.sharedDeviceName = usbDevice.deviceName

                // Start the share service for this device
                val intent = Intent(activity, app.nullport.endpoint.service.NullPortShareService::class.java).apply {
                    action = "app.nullport.endpoint.START_SHARING"
                    putExtra("extra_device_name", usbDevice.deviceName)
                    putExtra("extra_session_id", shareSession.sessionId)
                    // The service gets the share's own access token, not the user session token
                    // used to create the share.
                    putExtra("extra_access_token", shareSession.accessToken)
                    putExtra("extra_p2p_session_key", shareSession.p2pSessionKey)
                }
                activity.startForegroundService(intent)

                // Falls back to the session id when the share has no token.
                tokenView.text = "Token: ${shareSession.token ?: shareSession.sessionId}"
                statusView.text = "🟢 Hardware ready for remote attachment on NullPort network"
                activity.refreshUsbDevices()
                android.widget.Toast.makeText(activity, "Hardware shared successfully!", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
