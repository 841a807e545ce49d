/*
 * Joins a named peer's share and replaces any existing remote session with a guest audio client
 * for that share.
 */
package unnamed

internal suspend fun attachPeer(activity: app.nullport.endpoint.MainActivity, peerName: String) {
            // Falls back to the stored session when refreshing yields none. With neither, nothing
            // happens.
            val session = app.nullport.endpoint.MainActivity.refreshSessionIfNeeded(activity)
                ?: activity.authStore.currentSession()
            if (session != null) {
                // The token names the host's share; its relay is then reached on 127.0.0.1:3241.
                val share = activity.coordinatorClient.joinShare(session, peerName)
                activity.coordinatorClient.updatePeer(session, peerName)
                activity.remoteSession?.close()
                // The client runs as guest on local port 3241, and its status goes through
                // runOnUiThread.
                activity.remoteSession = AudioBridgeClient(share.sessionId, "guest", session.accessToken, 3241, share.p2pSessionKey,
                    { activity.runOnUiThread(DispatchRunnable(5, activity, it)) }).also(AudioBridgeClient::start)
            }
        }
