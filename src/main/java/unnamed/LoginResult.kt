package unnamed

/** What a chat sign-in came to: a session, a session held on another device, or an error text. */
sealed class LoginResult {
    data class Success(val session: AuthSession) : LoginResult()
    object SessionConflict : LoginResult()
    data class Error(val message: String) : LoginResult()
}
