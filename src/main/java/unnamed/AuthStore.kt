/*
 * AuthStore keeps one AuthSession as JSON under the key "session" in private shared preferences.
 * read, currentSession, session and create all parse it afresh, and a missing or unreadable entry
 * counts as signed out. AuthResult is the success-or-failure outcome of a login that AuthClient
 * maps to a LoginResult.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

/** A signed-in coordinator session. */
data class AuthSession(
    val username: String,
    val displayName: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
) {
    /**
     * The keys here match what fromJson reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("username", username).put("display_name", displayName).put("device_id", deviceId)
        .put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_at", expiresAt)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) = AuthSession(
            json.getString("username"),
            json.optString("display_name", json.getString("username")),
            json.getString("device_id"),
            json.getString("access_token"),
            json.getString("refresh_token"),
            json.getLong("expires_at"),
        )
    }
}

/**
 * Sealed, so AuthClient's when over AuthSuccess and AuthFailure needs no else branch.
 */
sealed class AuthResult
data class AuthSuccess(val session: AuthSession) : AuthResult()
data class AuthFailure(val message: String, val code: Int) : AuthResult()

/** The stored session, kept in the app's shared preferences. */
class AuthStore(context: Context) {
    /**
     * The application context keeps the store from holding on to an activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("nullport_auth", Context.MODE_PRIVATE)

    fun read(): AuthSession? = prefs.getString("session", null)?.let {
        // Malformed JSON or a missing required key gives null instead of an exception.
        runCatching { AuthSession.fromJson(JSONObject(it)) }.getOrNull()
    }

    fun currentSession(): AuthSession? = read()

    fun session(): AuthSession? = read()

    fun save(session: AuthSession) {
        // apply writes to disk in the background, but a read right after already sees the new
        // session.
        prefs.edit().putString("session", session.toJson().toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }

    /** A coordinator client for the stored session, or null when signed out. */
    fun create(): CoordinatorClient? = read()?.let { CoordinatorClient(it) }
}
