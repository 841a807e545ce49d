package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** OkHttp's client builder under the name the app uses; [SocketClient] builds from [builder]. */
class HttpClientBuilder {
    @JvmField
    val builder = OkHttpClient.Builder()

    var retryOnConnectionFailure = true
        set(value) {
            field = value
            builder.retryOnConnectionFailure(value)
        }

    /** One timeout for connecting, reading and writing. */
    fun timeout(timeout: Long, unit: TimeUnit): HttpClientBuilder = apply {
        builder.connectTimeout(timeout, unit).readTimeout(timeout, unit).writeTimeout(timeout, unit)
    }
}
