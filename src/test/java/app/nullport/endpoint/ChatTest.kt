/*
 * Robolectric tests for sign-in, the room list and a chat room run against a stub whose chat store
 * is reset and seeded with one room before each test. Screens are launched through a helper that
 * records their controllers, so the @After method can tear them down and close their event
 * sockets. Messages are posted through a real CoordinatorClient login and request, so they reach
 * the stub as another user's would. Some tests call the room screen's onChatEvent directly to
 * check field fallbacks, filtering and notification rate limiting without the network.
 */
package app.nullport.endpoint

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.lifecycleScope
import app.nullport.endpoint.ui.ChatRoomActivity
import app.nullport.endpoint.ui.LoginActivity
import app.nullport.endpoint.ui.RoomListActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.AuthStore
import unnamed.AuthSuccess
import unnamed.ChatClient
import unnamed.CoordinatorClient

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = TestStub.start()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * Each test starts from an empty chat store holding one room with code general and title
     * General. Tests that need no rooms reset it again.
     */
    @Before
    fun rooms() {
        stub.chat.reset()
        stub.chat.room("general", "General")
    }

    /** Stops the screens, which closes their chat-event sockets. */
    @After
    fun stopScreens() {
        // Each controller goes through pause, stop and destroy in order. One idle then runs the
        // main-thread work that teardown posted before the next test.
        controllers.forEach { it.pause().stop().destroy() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).also { controllers += it }.setup().get()

    /**
     * nextStartedActivity consumes what it returns, so each call yields the next start or null.
     */
    private fun startedActivity(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Logs in as the given user and posts through the coordinator API, blocking until the request
     * returns.
     */
    private fun post(user: String, room: String, text: String) = runBlocking {
        val session = (CoordinatorClient().login(user, "secret") as AuthSuccess).session
        CoordinatorClient(session).request("POST", "/api/chat/rooms/$room/messages", session, JSONObject().put("message", text))
    }

    /**
     * Fills the form and submits it; the result arrives asynchronously, so callers poll for it.
     */
    private fun signInThroughForm(user: String, password: String): LoginActivity {
        val activity = launch(LoginActivity::class.java)
        activity.requireViewById<EditText>(R.id.login_username).setText(user)
        activity.requireViewById<EditText>(R.id.login_password).setText(password)
        activity.requireViewById<Button>(R.id.login_submit).performClick()
        return activity
    }

    private fun openRoom(code: String = "general"): ChatRoomActivity {
        TestStub.signIn(context)
        val intent = Intent(context, ChatRoomActivity::class.java).putExtra("extra_room_code", code)
        return launch(ChatRoomActivity::class.java, intent)
    }

    /** Waits for the screen's own coroutines (the history fetch) to end. */
    private fun settled(activity: ChatRoomActivity) =
        assertTrue(TestStub.idleUntil { activity.lifecycleScope.coroutineContext[Job]!!.children.none() })

    /**
     * Waits until at least count sockets are open on the chat events path, so a later post has a
     * listener to reach.
     */
    private fun waitForEventSocket(count: Int = 1) =
        assertTrue(TestStub.idleUntil { stub.socketsOn(ChatClient.EVENTS_PATH) >= count })

    private fun notifications() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The payload is left out when null, which the screen must ignore.
     */
    private fun event(type: String, room: String, payload: JSONObject?) =
        JSONObject().put("type", type).put("room", room).apply { if (payload != null) put("payload", payload) }

    @Test
    fun knownUserSignsInAndLandsOnTheRoomList() {
        val activity = signInThroughForm("alice", "secret")
        var next: Intent? = null
        // The started intent is saved on the poll that sees it, since reading it consumes it.
        assertTrue(TestStub.idleUntil { startedActivity(activity)?.also { next = it } != null })
        assertEquals(RoomListActivity::class.java.name, next!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("alice", AuthStore(context).read()!!.username)
    }

    /**
     * A rejected password must show the server's message, hide the progress bar, re-enable submit
     * and store no session.
     */
    @Test
    fun wrongCredentialsShowTheErrorUnderTheForm() {
        val activity = signInThroughForm("alice", "wrong")
        val status = activity.requireViewById<TextView>(R.id.login_status)
        assertTrue(TestStub.idleUntil { status.text.isNotEmpty() })
        assertEquals("invalid username or password", status.text.toString())
        assertEquals(View.GONE, activity.requireViewById<ProgressBar>(R.id.login_progress).visibility)
        assertTrue(activity.requireViewById<Button>(R.id.login_submit).isEnabled)
        assertNull(AuthStore(context).read())
    }

    @Test
    fun userSignedInElsewhereGetsTheConflictDialogAndLogsTheOtherDeviceOut() {
        // The same user is first logged in from another device, so the form's sign-in meets an
        // existing session.
        runBlocking { CoordinatorClient().login("bob", "secret", true, "bobs-tablet") }
        val activity = signInThroughForm("bob", "secret")
        assertTrue(TestStub.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Nothing is stored while the conflict dialog waits for a choice.
        assertNull(AuthStore(context).read())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        assertTrue(TestStub.idleUntil { startedActivity(activity)?.also { next = it } != null })
        assertEquals(RoomListActivity::class.java.name, next!!.component!!.className)
        assertEquals("bob", AuthStore(context).read()!!.username)
    }

    /**
     * Choosing the negative button must close the sign-in screen without storing a session.
     */
    @Test
    fun conflictDialogExitClosesTheSignIn() {
        runBlocking { CoordinatorClient().login("bob", "secret", true, "bobs-tablet") }
        val activity = signInThroughForm("bob", "secret")
        assertTrue(TestStub.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(AuthStore(context).read())
        runBlocking { CoordinatorClient().login("bob", "secret", true) }
    }

    @Test
    fun storedSessionSkipsTheForm() {
        TestStub.signIn(context)
        val activity = launch(LoginActivity::class.java)
        // Checked without idling, so the redirect happens during setup.
        assertEquals(RoomListActivity::class.java.name, startedActivity(activity).component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun roomListShowsTheRoomsAndOpensOne() {
        TestStub.signIn(context)
        val activity = launch(RoomListActivity::class.java)
        val recycler = activity.requireViewById<RecyclerView>(R.id.room_list_recycler)
        // The room fetch is asynchronous; wait for the single seeded room.
        assertTrue(TestStub.idleUntil { activity.adapter.itemCount == 1 })
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.room_list_empty).visibility)
        // Measuring and laying out at 1000 by 1000 makes the recycler bind its rows; without it
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("General", row.text.toString())
        row.performClick()
        // Takes the last started activity, skipping any the list started earlier.
        val opened = generateSequence { startedActivity(activity) }.last()
        assertEquals(ChatRoomActivity::class.java.name, opened.component!!.className)
        assertEquals("general", opened.getStringExtra("extra_room_code"))
        assertEquals("General", opened.getStringExtra("extra_room_display_name"))
    }

    /**
     * With no rooms the list shows its empty text; a message posted to a newly added room must
     * then refresh the list.
     */
    @Test
    fun roomListShowsTheEmptyTextAndRefreshesOnAChatEvent() {
        stub.chat.reset()
        TestStub.signIn(context)
        val activity = launch(RoomListActivity::class.java)
        val empty = activity.requireViewById<View>(R.id.room_list_empty)
        assertTrue(TestStub.idleUntil { empty.visibility == View.VISIBLE })
        assertEquals(0, activity.adapter.itemCount)
        // The event socket must be open before the post, or the event that triggers the refresh
        // would be missed.
        waitForEventSocket()
        stub.chat.room("random", "Random")
        post("bob", "random", "hi all")
        assertTrue(TestStub.idleUntil { activity.adapter.itemCount == 1 })
        assertEquals(View.GONE, empty.visibility)
    }

    /**
     * After the event socket drops, the client must wait four seconds before opening a new one.
     */
    @Test
    fun aDroppedEventSocketIsOpenedAgainFourSecondsLater() {
        TestStub.signIn(context)
        val client = launch(RoomListActivity::class.java).chatClient
        assertTrue(TestStub.idleUntil { client.socket != null })
        val first = client.socket!!
        // Cancelling from the test side makes the client see a failure, clear its socket and
        // schedule a reopen.
        first.cancel()
        assertTrue(TestStub.idleUntil { client.socket == null && client.delayedRunner.pending != null })
        // 3900 ms is just short of the 4000 ms delay, so nothing reopens yet; the next 100 ms
        // reaches it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3900))
        assertNull(client.socket)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(client.socket != null && client.socket !== first)
        // The scheduled flag is cleared once the reopen has run.
        assertFalse(client.delayedRunner.scheduled.get())
    }

    @Test
    fun openingARoomShowsItsHistory() {
        post("bob", "general", "first")
        post("alice", "general", "second")
        val activity = openRoom()
        // With no display-name extra, the title shows the room code.
        assertEquals("general", activity.requireViewById<TextView>(R.id.chat_room_title).text.toString())
        assertTrue(TestStub.idleUntil { activity.adapter.messages.size == 2 })
        // History keeps the order of posting.
        assertEquals(listOf("bob", "alice"), activity.adapter.messages.map { it.sender })
        assertEquals(listOf("first", "second"), activity.adapter.messages.map { it.text })
    }

    @Test
    fun aSentMessageAppearsInTheListAndAtTheStandIn() {
        val activity = openRoom()
        val input = activity.requireViewById<EditText>(R.id.chat_message_input)
        input.setText("hello bob")
        activity.requireViewById<View>(R.id.chat_send_button).performClick()
        assertTrue(TestStub.idleUntil { activity.adapter.messages.any { it.text == "hello bob" } })
        // The input is cleared after sending.
        assertEquals("", input.text.toString())
        // The stub holds exactly one stored message, saved under the signed-in user's name.
        val stored = stub.chat.messages("general").single()
        assertEquals("alice", stored.getString("sender_username"))
        assertEquals("hello bob", stored.getString("message"))
    }

    @Test
    fun aMessageFromSomeoneElseArrivesLiveWithANotification() {
        val activity = openRoom()
        // Both the client's socket and the stub's count must be up before the other user posts.
        assertTrue(TestStub.idleUntil { activity.chatClient.socket != null })
        waitForEventSocket()
        post("bob", "general", "are you there?")
        assertTrue(TestStub.idleUntil { activity.adapter.messages.size == 1 })
        assertEquals("bob", activity.adapter.messages[0].sender)
        val notification = notifications().single()
        assertEquals("bob", notification.extras.getCharSequence("android.title")?.toString())
        assertEquals("are you there?", notification.extras.getCharSequence("android.text")?.toString())

        // The user's own message joins the list, but the single notification still shows the other
        // user's text.
        post("alice", "general", "yes")
        assertTrue(TestStub.idleUntil { activity.adapter.messages.size == 2 })
        assertEquals("are you there?", notifications().single().extras.getCharSequence("android.text")?.toString())
    }

    @Test
    fun chatEventFieldsFallBackAndForeignEventsAreIgnored() {
        val activity = openRoom()
        settled(activity)
        // This event has no id, sender_username or timestamp, so id falls back to 0 and username
        // and created_at are used instead.
        activity.onChatEvent("chat_event", "general",
            event("chat_event", "general", JSONObject().put("username", "carol").put("message", "hey").put("created_at", "yesterday")))
        activity.onChatEvent("chat_event", "general", event("chat_event", "general", JSONObject()))
        // When both forms are present, sender_username and timestamp win over username and
        // created_at, and id is read as 7.
        activity.onChatEvent("chat_event", "general",
            event("chat_event", "general", JSONObject().put("id", 7).put("sender_username", "dave").put("username", "x").put("message", "m").put("timestamp", "now").put("created_at", "then")))
        val messages = activity.adapter.messages
        assertEquals(3, messages.size)
        // The empty payload gave id 0 and empty strings for every field.
        assertEquals(listOf(0L, 0L, 7L), messages.map { it.id })
        assertEquals(listOf("carol", "", "dave"), messages.map { it.sender })
        assertEquals(listOf("hey", "", "m"), messages.map { it.text })
        assertEquals(listOf("yesterday", "", "now"), messages.map { it.timestamp })
        assertTrue(messages.all { it.roomCode == "general" })

        // Events for another room, events of another type and events with no payload are all
        // ignored, so the count stays at 3.
        activity.onChatEvent("chat_event", "other", event("chat_event", "other", JSONObject().put("message", "elsewhere")))
        activity.onChatEvent("typing", "general", event("typing", "general", JSONObject().put("message", "typing")))
        activity.onChatEvent("chat_event", "general", event("chat_event", "general", null))
        assertEquals(3, messages.size)
    }

    /**
     * The user's own name in another case and an empty sender raise no notification. Six quick
     * messages from another user are all listed, but the sixth within one second raises no
     * notification.
     */
    @Test
    fun notificationsSkipOwnAndUnnamedSendersAndAreRateLimited() {
        val activity = openRoom()
        settled(activity)
        fun deliver(sender: String, text: String) = activity.onChatEvent("chat_event", "general",
            event("chat_event", "general", JSONObject().put("sender_username", sender).put("message", text)))
        deliver("ALICE", "own name in other case")
        deliver("", "no sender")
        assertTrue(notifications().isEmpty())
        for (i in 1..6) deliver("bob", "message $i")
        // Eight is the two unnotified messages plus the six from the other user.
        assertEquals(8, activity.adapter.messages.size)
        // The sixth within one second is dropped; the room's notification still shows the fifth.
        assertEquals("message 5", notifications().single().extras.getCharSequence("android.text")?.toString())
    }
}
