package unnamed

import org.json.JSONObject

/** Closes a share at the coordinator, and reads its status. */
class CancelSessionUseCase {
    suspend operator fun invoke(coordinator: CoordinatorClient, sessionId: String) {
        coordinator.closeShareSession(coordinator.session ?: error("Not signed in"), sessionId)
    }

    /** True once the coordinator has closed the share. */
    suspend fun execute(coordinator: CoordinatorClient, sessionId: String): Boolean {
        invoke(coordinator, sessionId)
        return true
    }

    suspend fun shareStatus(session: AuthSession, shareId: String): JSONObject? = CoordinatorClient(session).shareStatus(session, shareId)
}
