package unnamed

import android.os.Handler
import android.os.Looper

/** Makes the call screen's main-thread handler on first use. */
object LazyInitializer : () -> Handler {
    override fun invoke() = Handler(Looper.getMainLooper())
}
