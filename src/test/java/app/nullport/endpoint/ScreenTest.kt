/*
 * Tests screen sharing under Robolectric: the host flow through MainActivity and
 * ScreenBroadcastService, the guest's mirror in RemoteScreenController, mapping of touches to
 * frame coordinates, delta frames and key forwarding. ScreenReaderShadow and ScreenStandIn make
 * captures come from the Screen view, whose bitmap the test swaps to change what the host shows.
 * listen() joins a relay path as one more PeerSession member and records every JSON text message,
 * so the test can check what the guest and host send. waitFor advances the main looper clock in
 * 100 ms steps so delayed work on it comes due.
 */
package app.nullport.endpoint

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.nullport.endpoint.service.ScreenBroadcastService
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.screen.ScreenReaderShadow
import stubs.screen.ScreenStandIn
import unnamed.KeyTextWatcher
import unnamed.PeerSession
import unnamed.RemoteScreenController
import unnamed.ViewerCallback
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenReaderShadow::class])
class ScreenTest {
    /** The host's screen: a bitmap drawn at its top left. */
    class Screen(context: Context, @Volatile var content: Bitmap) : View(context) {
        /**
         * Volatile so a bitmap swapped in from the test thread is seen by reads on other threads.
         */
        override fun onDraw(canvas: Canvas) = canvas.drawBitmap(content, 0f, 0f, null)
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Index it is pixel (it % w, it / w), row by row: with w 64, index 130 is (2, 2); copy with
     * isMutable true gives a mutable bitmap, which the int-array factory does not.
     */
    private fun bitmap(w: Int, h: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(w * h) { color(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)

    /** Runs the main looper in 100 ms steps of its clock until done() holds. */
    private fun waitFor(done: () -> Boolean) =
        assertTrue(TestStub.idleUntil(30_000) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); done() })

    /** The messages on a relay path, as one more member sees them. */
    private fun listen(path: String): MutableList<JSONObject> {
        // Thread-safe list, since messages are added from the socket's callback while the test
        // reads them.
        val seen = CopyOnWriteArrayList<JSONObject>()
        // The member count before joining; the wait below ends once this member has been added, so
        // later messages are recorded.
        val members = TestStub.start().socketsOn(path)
        PeerSession(path, null, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                seen.add(JSONObject(text))
            }
        })
        waitFor { TestStub.stub.socketsOn(path) > members }
        return seen
    }

    private fun join(activity: MainActivity, token: String) {
        activity.findViewById<Button>(R.id.btn_join_screen).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(token)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun clip(activity: Activity, button: Int): String {
        activity.findViewById<Button>(button).performClick()
        return (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    }

    /**
     * nextStartedService removes what it returns, so each call sees only services started since
     * the previous one.
     */
    private fun screenServices(activity: Activity) = generateSequence { shadowOf(activity).nextStartedService }
        .filter { it.component?.className == ScreenBroadcastService::class.java.name }.toList()

    @Test
    fun hostBroadcastsAndGuestMirrorsTheScreenAndTypesToIt() {
        TestStub.signIn(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.tab_btn_screen).performClick()
        val card = activity.findViewById<View>(R.id.screen_host_invitation_card)
        val start = activity.findViewById<Button>(R.id.btn_start_screen_host)

        // Refused consent starts nothing.
        start.performClick()
        // Answers the consent request as refused.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, card.visibility)
        // Neither the invitation card nor the service appears.
        assertEquals(0, screenServices(activity).size)

        // Left half blue, right half red, 64 by 64.
        val screen = Screen(activity, bitmap(64, 64) { x, _ -> if (x < 32) Color.BLUE else Color.RED })
        start.performClick()
        // The consent result carries ScreenStandIn.consent(screen), so captures come from this
        // view.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, ScreenStandIn.consent(screen))
        waitFor { card.visibility == View.VISIBLE }
        // single() fails unless exactly one screen service was started.
        val intent = screenServices(activity).single()
        val id = intent.getStringExtra("extra_session_id")!!
        // Robolectric only records started services, so the test builds one from the same intent
        // and delivers startCommand itself.
        val host = Robolectric.buildService(ScreenBroadcastService::class.java, intent).create().startCommand(0, 1)
        assertNotNull(shadowOf(host.get()).lastForegroundNotification)
        // The token on TestStub's share record must match what both copy buttons put on the
        // clipboard.
        val token = TestStub.stub.share(id).getString("token")
        // primaryClip!! in clip() fails the test when the button copied nothing.
        assertEquals(token, clip(activity, R.id.btn_copy_screen_token))
        assertEquals(token, clip(activity, R.id.btn_copy_screen_link))

        // Listening starts before the guest joins so all its messages are recorded.
        val relay = listen("/ws/screen/$id")
        val guest = activity.findViewById<View>(R.id.screen_guest_details_container)
        // A blank token does not open the guest view.
        join(activity, "  ")
        assertEquals(View.GONE, guest.visibility)
        join(activity, token)
        val mirror = activity.findViewById<ImageView>(R.id.screen_guest_view)
        // Keyframes replace (and recycle) the shown bitmap, so it is read afresh each time.
        fun shown(x: Int, y: Int) = (mirror.drawable as? BitmapDrawable)?.bitmap?.getPixel(x, y)
        waitFor { mirror.drawable != null }
        // x 5 falls in the blue half and x 40 in the red half of the host's screen.
        assertEquals(listOf(Color.BLUE, Color.RED), listOf(shown(5, 60), shown(40, 60)))
        // A change on the host's screen arrives as a delta drawn into the same frame.
        screen.content = bitmap(64, 64) { _, _ -> Color.GREEN }
        waitFor { shown(40, 60) == Color.GREEN }
        // The change was sent as a delta, not only a keyframe.
        waitFor { relay.any { it.getString("type") == "delta" } }
        assertEquals("🟢 Connected • Remote control active", activity.findViewById<TextView>(R.id.screen_guest_status).text.toString())

        // Typing "a" sends a KEY_DOWN and KEY_UP pair with key "a" and code "KeyA".
        activity.findViewById<EditText>(R.id.screen_guest_keys).setText("a")
        waitFor { relay.any { it.getString("type") == "KEY_UP" } }
        // Only KEY messages are kept, so frames on the same path do not interfere.
        val keys = relay.filter { it.getString("type").startsWith("KEY") }.map { "${it["type"]} ${it["key"]} ${it["code"]}" }
        assertEquals(listOf("KEY_DOWN a KeyA", "KEY_UP a KeyA"), keys)

        activity.findViewById<Button>(R.id.btn_disconnect_screen_guest).performClick()
        assertEquals(View.GONE, guest.visibility)
        // After the guest's socket leaves, the path is back to two members.
        waitFor { TestStub.stub.socketsOn("/ws/screen/$id") == 2 }

        // The coordinator ending the share stops the service; Stop hides the card and closes it there.
        TestStub.stub.share(id).put("share_status", "ended")
        waitFor { shadowOf(host.get()).isStoppedBySelf }
        activity.findViewById<Button>(R.id.btn_stop_screen_host).performClick()
        assertEquals(View.GONE, card.visibility)
        // Stop moves the share to status "closed" on the server.
        waitFor { TestStub.stub.share(id).getString("share_status") == "closed" }
        // Destroys the service built above, ending the test.
        host.destroy()
    }

    @Test
    fun mapToFrameFitsTheFrameCentredInThePaddedView() {
        TestStub.start()
        // A 200 by 100 view with 10 px padding leaves a 180 by 80 content box.
        val view = ImageView(context).apply { setPadding(10, 10, 10, 10); layout(0, 0, 200, 100) }
        val controller = RemoteScreenController(view, TextView(context), ViewerCallback("/ws/screen/map", null))
        // With no frame yet, no point maps.
        assertNull(controller.mapToFrame(100f, 50f))

        // 100x100 in a 180x80 content box: scaled to 80x80, centred across (60..140, 10..90).
        controller.applyFrame(ScreenBroadcastService.keyframe(bitmap(100, 100) { _, _ -> Color.RED }))
        // Results are fractions of the frame, 0 at its top left and 1 at its bottom right.
        fun at(x: Float, y: Float) = controller.mapToFrame(x, y)?.let { listOf(it.x, it.y) }
        assertEquals(listOf(0f, 0f), at(60f, 10f))
        // The centre (100, 50) maps to ((100-60)/80, (50-10)/80) = (0.5, 0.5).
        assertEquals(listOf(0.5f, 0.5f), at(100f, 50f))
        assertEquals(listOf(1f, 1f), at(140f, 90f))
        // One pixel outside the 60..140 band is outside the frame.
        assertNull(at(59f, 50f))
        assertNull(at(141f, 50f))

        // 200x50: scaled to 180x45, the bands are above and below (10..190, 27.5..72.5).
        controller.applyFrame(ScreenBroadcastService.keyframe(bitmap(200, 50) { _, _ -> Color.RED }))
        assertEquals(listOf(0f, 0f), at(10f, 27.5f))
        // Rows 27 and 73 fall just outside 27.5..72.5.
        assertNull(at(100f, 27f))
        assertNull(at(100f, 73f))
    }

    @Test
    fun deltaRepaintsTheChangedTilesOnlyOverTheSameSizeKeyframe() {
        TestStub.start()
        val view = ImageView(context)
        val controller = RemoteScreenController(view, TextView(context), ViewerCallback("/ws/screen/delta", null))
        val before = bitmap(100, 70) { _, _ -> Color.RED }
        // Only x 70..79, y 10..19 turns green.
        val after = bitmap(100, 70) { x, y -> if (x in 70..79 && y in 10..19) Color.GREEN else Color.RED }
        val delta = ScreenBroadcastService.delta(before, after)!!
        // Two identical bitmaps give no delta at all.
        assertNull(ScreenBroadcastService.delta(before, before))
        val tiles = delta.getJSONArray("tiles")
        // The change lies inside the single tile at origin 64,0.
        assertEquals(listOf("64,0"), (0 until tiles.length()).map { tiles.getJSONObject(it).let { t -> "${t["x"]},${t["y"]}" } })

        // A delta before any keyframe is dropped.
        controller.applyFrame(delta)
        // Still no frame, since nothing was shown before.
        assertNull(controller.frame)
        controller.applyFrame(ScreenBroadcastService.keyframe(before))
        // A reference to the shown frame, so later checks see deltas painted into it in place.
        val frame = controller.frame
        // One for a frame of another size is dropped whole.
        controller.applyFrame(JSONObject(delta.toString()).put("width", 99))
        // Nothing of the mismatched delta was painted.
        assertEquals(Color.RED, frame.getPixel(75, 15))
        controller.applyFrame(delta)
        // sameAs compares size, config and every pixel.
        assertTrue(frame.sameAs(after))
    }

    @Test
    fun typedAndPressedKeysReachTheRelayWithTheirCodes() {
        val path = "/ws/screen/keys"
        // The recorder joins before the controller, so every key message is seen.
        val seen = listen(path)
        val view = ImageView(context)
        val controller = RemoteScreenController(view, TextView(context), ViewerCallback(path, null))
        val field = EditText(context).apply { addTextChangedListener(KeyTextWatcher(controller)) }
        // Two members: the recorder and the controller's connection.
        waitFor { TestStub.stub.socketsOn(path) == 2 }
        field.setText("x") // view only: dropped
        controller.setConnected(true)
        // Six characters are sent one by one and the field is emptied afterwards.
        field.setText("aQ7 ,\n")
        assertEquals("", field.text.toString())
        fun press(action: Int, code: Int) = view.dispatchKeyEvent(KeyEvent(action, code))
        // Shift sends nothing itself but marks the next key.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        // Leaving control lets the held key go.
        controller.setConnected(false)
        // 16 messages: six typed characters with a down and up each make 12, Backspace adds 2, and
        // ArrowLeft's down plus the up released on disconnect add 2.
        waitFor { seen.size == 16 }
        val downs = seen.filter { it.getString("type") == "KEY_DOWN" }
        // Letters map to "Key" plus the letter, digits to "Digit" plus the digit, newline to
        // "Enter"; the comma keeps its own character as code.
        assertEquals(listOf("KeyA", "KeyQ", "Digit7", "Space", ",", "Enter", "Backspace", "ArrowLeft"), downs.map { it.getString("code") })
        assertEquals(listOf("a", "Q", "7", " ", ",", "\n"), downs.take(6).map { it.getString("key") })
        // The seventh KEY_DOWN is Backspace, pressed while Shift was held.
        assertTrue(downs[6].getBoolean("shiftKey"))
        // The release on disconnect carries only the type and the key.
        assertEquals("{\"type\":\"KEY_UP\",\"key\":\"ArrowLeft\"}", seen.last().toString())
    }
}
