/*
 * Wraps the coordinator's JSON HTTP API. Every call goes through request(), which runs on the IO
 * dispatcher with one shared OkHttpClient and adds a bearer token from the given session or the
 * client's own. A non-2xx answer becomes a CoordinatorException with the status code. Callers
 * choose how that surfaces: login and refresh fold it into AuthFailure, createShare into ApiError,
 * fetchJson turns 404 into null, and the rest let it propagate.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** A share, VPN or screen session as the coordinator hands it out. */
data class ShareSession(
    val sessionId: String,
    val token: String?,
    val accessToken: String?,
    val p2pSessionKey: String?,
    val virtualIp: String?,
    val peerVirtualIp: String?,
    val kind: String?,
    val payload: JSONObject?,
) {
    companion object {
        /**
         * session_id is required. Each other string field that is missing or empty becomes null,
         * because optString returns an empty string for a missing key.
         */
        fun fromJson(json: JSONObject) = ShareSession(
            json.getString("session_id"),
            json.optString("token").ifEmpty { null },
            json.optString("access_token").ifEmpty { null },
            json.optString("p2p_session_key").ifEmpty { null },
            json.optString("virtual_ip").ifEmpty { null },
            json.optString("peer_virtual_ip").ifEmpty { null },
            json.optString("kind").ifEmpty { null },
            json.optJSONObject("payload"),
        )
    }
}

/**
 * Lets createShare return a coordinator error as a value instead of throwing it.
 */
sealed class ApiResult<out T>
data class ApiSuccess<T>(val data: T) : ApiResult<T>()
data class ApiError(val message: String, val code: Int) : ApiResult<Nothing>()

/** A non-2xx answer from the coordinator, carrying its error text. */
class CoordinatorException(message: String, val code: Int) : IOException(message)

/** The coordinator's HTTP API at SettingsStore.serverUrl(). */
class CoordinatorClient(val session: AuthSession? = null) {

    /**
     * Without a deviceId one is built from the username, so "alice" sends "android-alice".
     */
    suspend fun login(username: String, password: String, force: Boolean = false, deviceId: String? = null): AuthResult =
        auth("/api/auth/login", JSONObject().put("username", username).put("password", password)
            .put("device_id", deviceId ?: defaultDeviceId(username)).put("force", force))

    suspend fun refreshSession(username: String, deviceId: String, refreshToken: String): AuthResult =
        auth("/api/auth/refresh", JSONObject().put("username", username).put("device_id", deviceId).put("refresh_token", refreshToken))

    /**
     * The payload is copied through its JSON text before "kind" is set, so the caller's object is
     * left unchanged and kind overrides any "kind" it held.
     */
    suspend fun createShare(session: AuthSession, kind: String, payload: JSONObject): ApiResult<ShareSession> = try {
        ApiSuccess(ShareSession.fromJson(request("POST", "/api/shares", session, JSONObject(payload.toString()).put("kind", kind))))
    } catch (e: CoordinatorException) {
        // Only CoordinatorException becomes ApiError, and network IOExceptions still throw. A null
        // message becomes "error".
        ApiError(e.message ?: "error", e.code)
    }

    suspend fun createScreenSession(session: AuthSession): ShareSession =
        ShareSession.fromJson(request("POST", "/api/shares", session, JSONObject().put("kind", "screen")))

    /** Resolves a guest's token to the share it was issued for. */
    suspend fun joinShare(session: AuthSession, token: String): ShareSession =
        ShareSession.fromJson(request("POST", "/api/shares/join", session, JSONObject().put("token", token)))

    suspend fun generateNextVpnToken(session: AuthSession, sessionId: String): ShareSession =
        ShareSession.fromJson(request("POST", "/api/shares/$sessionId/token", session, JSONObject()))

    /**
     * Returns null when the coordinator answers 404 for the share.
     */
    suspend fun shareStatus(session: AuthSession, sessionId: String): JSONObject? = fetchJson(session, "/api/shares/$sessionId")

    suspend fun closeShareSession(session: AuthSession, sessionId: String) {
        request("DELETE", "/api/shares/$sessionId", session, null)
    }

    /**
     * Both are the same DELETE as closeShareSession.
     */
    suspend fun closeVpnSession(session: AuthSession, sessionId: String) = closeShareSession(session, sessionId)

    suspend fun closeScreenSession(session: AuthSession, sessionId: String) = closeShareSession(session, sessionId)

    suspend fun releaseShareRelay(session: AuthSession, sessionId: String) {
        request("POST", "/api/shares/$sessionId/release", session, JSONObject())
    }

    suspend fun updatePeer(session: AuthSession, name: String): JSONObject =
        request("POST", "/api/peers", session, JSONObject().put("name", name))

    /** GETs a path (a bare id is taken as a share id); null when the coordinator has nothing there. */
    suspend fun fetchJson(session: AuthSession, path: String): JSONObject? = try {
        // A bare "abc" is fetched from /api/shares/abc, while "/api/calls/ice-servers" is used as
        // given.
        request("GET", if (path.startsWith("/")) path else "/api/shares/$path", session, null)
    } catch (e: CoordinatorException) {
        // Only 404 is absorbed, and every other status or network error propagates.
        if (e.code == 404) null else throw e
    }

    suspend fun listRemoteFiles(token: String): List<String> = withContext(Dispatchers.IO) { LanFileHost.fetchList(token) }

    suspend fun request(method: String, path: String, session: AuthSession?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            // A null body sends none. OkHttp rejects a GET with a body and a POST without one,
            // which is why POST calls here pass an empty JSONObject.
            val builder = Request.Builder().url(SettingsStore.serverUrl() + path)
                .method(method, body?.toString()?.toRequestBody(JSON))
            (session ?: this@CoordinatorClient.session)?.let { builder.header("Authorization", "Bearer ${it.accessToken}") }
            // use closes the response even when parsing or the error throw fails.
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A blank body, such as a DELETE answer, reads as an empty object. A non-blank
                // body that is not JSON throws JSONException, even on an error status.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (!response.isSuccessful) {
                    // The message is the coordinator's "error" field when present, else text like
                    // "HTTP 500".
                    throw CoordinatorException(json.optString("error", "HTTP ${response.code}"), response.code)
                }
                json
            }
        }

    /**
     * Passes no session, so the Authorization header comes only from the client's own session when
     * it has one.
     */
    private suspend fun auth(path: String, body: JSONObject): AuthResult = try {
        AuthSuccess(AuthSession.fromJson(request("POST", path, null, body)))
    } catch (e: CoordinatorException) {
        // Only coordinator answers become AuthFailure, and network failures still throw.
        AuthFailure(e.message ?: "error", e.code)
    }

    private fun defaultDeviceId(username: String) = "android-$username"

    companion object {
        private val JSON = "application/json".toMediaType()

        /**
         * One client is shared by every CoordinatorClient, so connections are pooled. Connecting
         * may take 15 s and each read 30 s.
         */
        @JvmStatic
        val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
