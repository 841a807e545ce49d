/*
 * Sends a peer update to the coordinator with a refreshed or stored session, and does nothing
 * without one.
 */
package unnamed

internal suspend fun detachPeer(activity: app.nullport.endpoint.MainActivity, peerName: String) {
            val session = app.nullport.endpoint.MainActivity.refreshSessionIfNeeded(activity)
                ?: activity.authStore.currentSession()
            if (session != null) {
                activity.coordinatorClient.updatePeer(session, peerName)
            }
        }
