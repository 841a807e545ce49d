/*
 * Tests MainActivity's sign-in and its messages, tab switching, logout, the refresh of a session
 * close to expiry at start, and the workspace deep link, under Robolectric against the server
 * TestStub starts. Results that arrive after a click are awaited with TestStub.idleUntil, and
 * AuthStore is read directly to check what the app stored.
 */
package app.nullport.endpoint

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AuthStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Fills both login fields and presses sign in; the result may come later.
     */
    private fun signInWith(activity: MainActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.input_username).setText(user)
        activity.findViewById<EditText>(R.id.input_password).setText(password)
        activity.findViewById<Button>(R.id.btn_do_login).performClick()
    }

    @Test
    fun signInShowsTheAppAndTabsSwitchPanes() {
        TestStub.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val message = activity.findViewById<TextView>(R.id.login_message)
        // An empty username is rejected at once, with no wait, so this check comes before any
        // request.
        signInWith(activity, "", "secret")
        assertEquals("Username and password are required.", message.text.toString())
        signInWith(activity, "alice", "wrong")
        assertTrue(TestStub.idleUntil { message.text.toString() == "Sign in failed." })
        // Spaces around the name are trimmed: the profile shows "alice" and the avatar "A".
        signInWith(activity, " alice ", "secret")
        assertTrue(TestStub.idleUntil { message.text.toString() == "Signed in successfully." })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loggedInContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logged_out_card).visibility)
        assertEquals("alice", activity.findViewById<TextView>(R.id.profile_username).text.toString())
        assertEquals("A", activity.findViewById<TextView>(R.id.profile_avatar).text.toString())
        assertEquals("🟢 Online", activity.findViewById<TextView>(R.id.header_presence_chip).text.toString())

        // Opening Files shows its pane and hides the Share pane.
        activity.findViewById<Button>(R.id.tab_btn_files).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tab_files_content).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tab_share_content).visibility)

        activity.findViewById<Button>(R.id.btn_logout).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logged_out_card).visibility)
        // Logging out removes the stored session, so read() gives null.
        assertEquals(null, AuthStore(activity).read())
    }

    @Test
    fun aSessionInItsLastMinuteIsRefreshedAtStart() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val session = TestStub.signIn(context)
        // The stored session has 30 seconds left, under the one minute the test name refers to.
        AuthStore(context).save(session.copy(expiresAt = System.currentTimeMillis() + 30_000))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stored access token changes once the app has refreshed the session at start.
        assertTrue(TestStub.idleUntil { AuthStore(activity).read()!!.accessToken != session.accessToken })
        // The new session expires more than a minute from now.
        assertTrue(AuthStore(activity).read()!!.expiresAt > System.currentTimeMillis() + 60_000)
    }

    @Test
    fun workspaceDeepLinkOpensTheWorkspacePage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("nullport://open/workspace"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Drains every started activity, since the view intent need not be the first one started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.data?.host == "workspace.example" })
    }
}
