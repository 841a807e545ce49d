package unnamed

import okhttp3.OkHttpClient
import java.io.IOException

/**
 * The chat screens' sign-in. [http] is the client ApiClientProvider hands out, the one the
 * coordinator calls go through.
 */
class AuthClient(http: OkHttpClient) {
    /** With [force] the coordinator signs the account out of any other device (HTTP 409 otherwise). */
    suspend fun login(username: String, password: String, force: Boolean): LoginResult = try {
        when (val result = CoordinatorClient().login(username, password, force)) {
            is AuthSuccess -> LoginResult.Success(result.session)
            is AuthFailure -> if (result.code == 409) LoginResult.SessionConflict else LoginResult.Error(result.message)
        }
    } catch (e: IOException) {
        LoginResult.Error(e.message ?: "Network error")
    }
}
