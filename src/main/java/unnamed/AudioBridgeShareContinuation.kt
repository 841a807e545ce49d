/*
 * Registers the phone's microphone and speaker with the coordinator as an "audio_bridge" share. On
 * success it records the share on the activity and replaces any running audio client and stream
 * worker with new ones bound to that share. The status and token views then show that the bridge
 * is online. A failed request only writes the error to the status view and leaves existing state
 * untouched.
 */
package unnamed

import android.widget.TextView

internal suspend fun shareAudioBridge(activity: app.nullport.endpoint.MainActivity, statusView: TextView, tokenView: TextView) {
        // Without a session the function returns before any request, and the status view keeps its
        // old text.
        val session = app.nullport.endpoint.MainActivity.refreshSessionIfNeeded(activity) ?: return
        val requestPayload = org.json.JSONObject()
            .put("device_name", "Android Microphone / Speaker")
            .put("busid", "audio:bridge")
            .put("audio_device_name", "Android Audio Bridge")
            .put("audio_input_device_name", "Microphone (Android)")
            .put("format", "pcm_s16le_stereo_48000_20ms")
            .put("audio_format", "pcm_s16le_stereo_48000_20ms")
            .put("audio_bridge_version", 1)
        // Only the ApiSuccess branch changes activity state.
        when (val result = activity.coordinatorClient.createShare(session, "audio_bridge", requestPayload)) {
            is ApiError -> statusView.text = "Audio share failed: ${result.message}"
            is ApiSuccess -> {
                val shareSession = result.data
                activity.shareSessionId = shareSession.sessionId
                activity.shareToken = shareSession.token
                // This is the same value sent as busid in the payload.
                activity.sharedDeviceName = "audio:bridge"
                // The old client is stopped first, so it does not keep running once its reference
                // is overwritten.
                activity.audioSession?.stop()
                // The client runs as host and authenticates with the user's session token, not the
                // share token. Its local port is AudioStreamWorker.PORT, the worker class started
                // below. Its status callback posts to the view, so updates from other threads run
                // on the UI thread.
                activity.audioSession = AudioBridgeClient(
                    sessionId = shareSession.sessionId,
                    relayRole = "host",
                    accessToken = session.accessToken,
                    localPort = AudioStreamWorker.PORT,
                    p2pSessionKey = shareSession.p2pSessionKey,
                    statusCallback = { statusView.post { statusView.text = it } },
                    keepAliveInterval = 96,
                ).also(AudioBridgeClient::start)
                // The old worker is stopped before a new one is made, and the new loop's thread is
                // kept on the worker.
                activity.audioStream?.stop()
                activity.audioStream = AudioStreamWorker { status ->
                    statusView.post { statusView.text = status }
                }.also { worker ->
                    // Start the worker thread only once
                    if (!worker.running.getAndSet(true)) {
                        val thread = Thread({ worker.runLoop() }, "NullPortAudioBridgeMainThread")
                        thread.start()
                        worker.thread = thread
                    }
                }
                // Falls back to the session id when the share has no token.
                tokenView.text = "Token: ${shareSession.token ?: shareSession.sessionId}"
                statusView.text = "🟢 Audio Bridge online. Ready for peer attachment."
                activity.refreshUsbDevices()
                android.widget.Toast.makeText(activity, "Audio Bridge shared!", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
