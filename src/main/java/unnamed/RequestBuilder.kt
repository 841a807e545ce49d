package unnamed

import okhttp3.Request

/** OkHttp's request builder under the name the app uses. */
class RequestBuilder : Request.Builder()
