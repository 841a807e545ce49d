package app.nullport.endpoint

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.coordinator.CoordinatorStub
import unnamed.AuthStore
import unnamed.AuthSuccess
import unnamed.CoordinatorClient

/** The coordinator stand-in, started once in-process, with the app's server setting pointed at it. */
object TestStub {
    val stub: CoordinatorStub by lazy {
        CoordinatorStub("alice:secret", "bob:secret").also {
            it.start(0)
            System.setProperty("nullport.server", it.baseUrl())
        }
    }

    fun start(): CoordinatorStub = stub

    /** Signs a user in at the stand-in and stores the session as the app does. */
    fun signIn(context: Context, user: String = "alice") = runBlocking {
        start()
        val session = (CoordinatorClient().login(user, "secret") as AuthSuccess).session
        AuthStore(context).save(session)
        session
    }

    /** Runs the main looper until done() holds or the deadline passes; returns done(). */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }
}
