/*
 * Robolectric tests drive the call screen against a stub relay, one stub per test instance because
 * JUnit builds a new instance for each test method. A helper opens an extra member socket on a
 * room's signaling path to record what the screen sends. The screen itself is either clicked or
 * fed signals directly through handleSignal. Assertions read the controller's state flow, its
 * media peers and tracks, the roster adapter, started services and posted notifications. Every
 * activity controller and socket a test makes is kept so the @After method can close them.
 */
package app.nullport.endpoint

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.nullport.endpoint.service.CallForegroundService
import app.nullport.endpoint.service.IncomingCallListenerService
import app.nullport.endpoint.ui.CallActivity
import app.nullport.endpoint.ui.ChatRoomActivity
import app.nullport.endpoint.ui.RoomListActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import unnamed.TextRowAdapter
import unnamed.CallSignal
import unnamed.CallStateCopier
import unnamed.SettingsStore

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stub = TestStub.start()
    /**
     * Every activity built here, including non-call screens, so close can reach each call screen's
     * signaling client.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val sockets = mutableListOf<WebSocket>()
    /**
     * The permissions an audio call is launched with; the video test adds CAMERA, and the refusal
     * test passes an empty array instead.
     */
    private val mic = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Closes each call screen's signaling client and cancels each recorder socket so no connection
     * outlives its test; the safe cast skips activities that are not call screens.
     */
    @After
    fun close() {
        controllers.forEach { (it.get() as? CallActivity)?.signalingClient?.close() }
        sockets.forEach { it.cancel() }
    }

    /** A member's socket on the room's signaling path; returns the signals it receives. */
    private fun listen(room: String): List<JSONObject> {
        // A copy-on-write list because OkHttp delivers messages on its own thread while the test
        // reads the list on the main thread.
        val got = CopyOnWriteArrayList<JSONObject>()
        // The count is taken before connecting, so the wait below sees this socket arrive rather
        // than one already open.
        val before = stub.socketsOn("/ws/signal/$room")
        sockets += OkHttpClient().newWebSocket(Request.Builder().url(SettingsStore.relayUrl() + "/ws/signal/$room").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
            })
        // Fails the test if the new socket never registers with the stub.
        assertTrue(TestStub.idleUntil { stub.socketsOn("/ws/signal/$room") > before })
        // Returned live, so later waits poll the same list as signals keep arriving.
        return got
    }

    /**
     * Signs in as the given user, grants the given permissions and launches the call screen for
     * the room; the default grants the audio set, while an empty array reaches the
     * permission-refused path.
     */
    private fun call(room: String, type: String = "AUDIO", user: String = "alice", granted: Array<String> = mic): CallActivity {
        TestStub.signIn(app, user)
        shadowOf(app).grantPermissions(*granted)
        val intent = Intent(app, CallActivity::class.java).putExtra("extra_room_code", room).putExtra("extra_call_type", type)
        return Robolectric.buildActivity(CallActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    /**
     * A call counts as joined once the controller's state holds a room id.
     */
    private fun joined(activity: CallActivity) = assertTrue(TestStub.idleUntil { state(activity).roomId != null })

    private fun state(activity: CallActivity) = activity.groupCallController.stateFlow.value

    /**
     * The roster rows as the adapter holds them; tests compare them with plain strings such as a
     * name or a name followed by " (reconnecting)".
     */
    private fun roster(activity: CallActivity) = (activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.call_roster_recycler).adapter as TextRowAdapter).items

    /**
     * Builds an inbound signal whose first argument is the room code prefixed with call_, the same
     * form as the room_id the screen sends in its JOIN_CALL; the call type is always AUDIO.
     */
    private fun signal(type: String, sender: String, room: String, payload: JSONObject = JSONObject(), participants: List<String> = emptyList()) =
        CallSignal("call_$room", null, sender, "AUDIO", type, payload, room, participants)

    private fun waitFor(got: List<JSONObject>, type: String) = TestStub.idleUntil { got.any { it.getString("type") == type } }

    /**
     * Drains every service start the activity has made. Each call consumes the queue, so a later
     * call returns only starts made since the previous one.
     */
    private fun startedService(activity: Activity) = generateSequence { shadowOf(activity).nextStartedService }.toList()

    /**
     * Follows the chat screen's audio button to the call screen, then checks the JOIN_CALL sent to
     * the room and the foreground notification built from the START_CALL intent.
     */
    @Test
    fun audioCallButtonJoinsTheRoomCallAndShowsTheOngoingNotification() {
        val member = listen("r1")
        TestStub.signIn(app)
        shadowOf(app).grantPermissions(*mic)
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("extra_room_code", "r1"))
            .also { controllers += it }.setup().get()
        room.findViewById<ImageButton>(R.id.chat_call_audio_button).performClick()
        // The chat screen only starts the intent; the test builds the call activity from it.
        val callIntent = shadowOf(room).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callIntent.component?.className)
        val activity = Robolectric.buildActivity(CallActivity::class.java, callIntent).also { controllers += it }.setup().get()
        assertTrue(waitFor(member, "JOIN_CALL"))
        val join = member.first { it.getString("type") == "JOIN_CALL" }
        assertEquals("call_r1", join.getString("room_id"))
        assertEquals("alice", join.getString("sender"))

        // single fails unless START_CALL was started exactly once.
        val start = startedService(activity).single { it.action == "app.nullport.endpoint.START_CALL" }
        assertEquals("call_r1", start.getStringExtra("extra_call_id"))
        // Robolectric does not run started services itself, so the service is built and given the
        // recorded intent by hand.
        val service = Robolectric.buildService(CallForegroundService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("r1", notification.extras.getCharSequence("android.text").toString())
        assertEquals("Hang up", notification.actions.single().title)
    }

    /**
     * Starts the incoming-call listener from the room list, has a second user call the room, then
     * answers through the ringing notification. It checks that the offer and answer exchange fills
     * both rosters.
     */
    @Test
    fun callRingsTheOtherMemberWhoAnswersAndConnectsThroughOfferAndAnswer() {
        val member = listen("r2")
        TestStub.signIn(app)
        val list = Robolectric.buildActivity(RoomListActivity::class.java).also { controllers += it }.setup().get()
        val start = startedService(list).single { it.component?.className == IncomingCallListenerService::class.java.name }
        val listener = Robolectric.buildService(IncomingCallListenerService::class.java, start).create().startCommand(0, 1)
        // The listener must hold its socket on the signed-in user's own signaling path before the
        // call starts, or the ring could be missed.
        assertTrue(TestStub.idleUntil { stub.socketsOn("/ws/signal/alice") == 1 })

        val bob = call("r2", user = "bob")
        val manager = app.getSystemService(NotificationManager::class.java)
        fun incoming() = shadowOf(manager).allNotifications.filter { it.channelId == "nullport_incoming_call_channel" }
        assertTrue(TestStub.idleUntil { incoming().isNotEmpty() })
        val ring = incoming().single()
        assertEquals("Incoming audio call", ring.extras.getCharSequence("android.title").toString())
        assertEquals("bob", ring.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("Answer", "Decline"), ring.actions.map { it.title.toString() })
        // savedIntent unwraps the PendingIntent, so the answer screen is launched with exactly
        // what the notification carries.
        val answer = shadowOf(ring.actions[0].actionIntent).savedIntent
        assertEquals(CallActivity::class.java.name, answer.component?.className)
        assertEquals("r2", answer.getStringExtra("extra_room_code"))
        // Decline goes to the call service, which takes the ringing notification away.
        Robolectric.buildService(CallForegroundService::class.java, shadowOf(ring.actions[1].actionIntent).savedIntent).create().startCommand(0, 1)
        // Checked without idling, so clearing the ring happens within the service's startCommand.
        assertTrue(incoming().isEmpty())

        // Signs the default user back in, because the caller's sign-in above replaced it on the
        // same app.
        TestStub.signIn(app)
        val alice = Robolectric.buildActivity(CallActivity::class.java, answer).also { controllers += it }.setup().get()
        // first throws if no OFFER was recorded by the time the ANSWER arrives.
        assertTrue(waitFor(member, "ANSWER"))
        val offer = member.first { it.getString("type") == "OFFER" }
        assertEquals("alice", offer.getString("peer_id"))
        // The offer's SDP must carry the stream and audio track ids the media layer assigns.
        assertTrue(offer.getJSONObject("payload").getString("sdp").contains("a=msid:nullport-stream0 nullport-audio0"))
        assertTrue(member.any { it.getString("type") == "ANSWER" && it.getString("peer_id") == "bob" })
        assertTrue(TestStub.idleUntil { roster(alice) == listOf<Any>("bob") && roster(bob) == listOf<Any>("alice") })
        // the offer alice answered rang nothing
        TestStub.idleUntil(500) { false }
        assertTrue(incoming().isEmpty())
        listener.destroy()
    }

    /**
     * Each control is clicked and must send its signal and flip its visible state: mute twice,
     * raise hand, the speaker switch twice, then hang up and stop the service.
     */
    @Test
    fun muteHandAndSwitchSendTheirSignalsAndHangUpLeaves() {
        val member = listen("r3")
        val activity = call("r3")
        joined(activity)
        val mute = activity.findViewById<Button>(R.id.call_mute_button)
        // Held before the clicks so the same track object is checked after each toggle.
        val microphone = activity.groupCallController.media.audioTrack
        mute.performClick()
        assertTrue(waitFor(member, "SELF_MUTED"))
        assertEquals("Unmute", mute.text.toString())
        assertFalse(microphone.enabled())
        mute.performClick()
        assertTrue(waitFor(member, "SELF_UNMUTED"))
        assertEquals("Mute", mute.text.toString())
        assertTrue(microphone.enabled())
        activity.findViewById<Button>(R.id.call_hand_raise_button).performClick()
        assertTrue(waitFor(member, "HAND_RAISED"))
        assertTrue(state(activity).handRaised)

        val audio = app.getSystemService(AudioManager::class.java)
        val switch = activity.findViewById<Button>(R.id.call_switch_device_button)
        // The switch starts with the speakerphone off, and each click toggles it.
        switch.performClick()
        assertTrue(audio.isSpeakerphoneOn)
        switch.performClick()
        assertFalse(audio.isSpeakerphoneOn)

        // Draining here leaves only the hang-up start for the single check after the click.
        val start = startedService(activity).single { it.action == "app.nullport.endpoint.START_CALL" }
        val service = Robolectric.buildService(CallForegroundService::class.java, start).create().startCommand(0, 1)
        activity.findViewById<Button>(R.id.call_hangup_button).performClick()
        assertTrue(waitFor(member, "LEAVE_CALL"))
        assertTrue(activity.isFinishing)
        // After hang-up the controller's state equals a freshly built default CallStateCopier.
        assertEquals(CallStateCopier(), state(activity))
        val hangUp = startedService(activity).single()
        assertEquals("app.nullport.endpoint.HANG_UP_CALL", hangUp.action)
        // The same service instance receives the hang-up with a new start id, as a running service
        // would.
        service.withIntent(hangUp).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    /**
     * Destroying the call screen instead of hanging up must still send LEAVE_CALL, drop every peer
     * and the microphone track, and restore the normal audio mode.
     */
    @Test
    fun closingTheCallScreenLeavesTheCallAndReleasesItsMedia() {
        val member = listen("r6")
        val activity = call("r6")
        joined(activity)
        // A simulated JOIN_CALL gives the screen a peer whose release can be checked.
        activity.handleSignal(signal("JOIN_CALL", "bob", "r6"))
        // Captured now because the screen is destroyed before the checks.
        val media = activity.groupCallController.media
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // Two sockets: the recorder's and the call screen's signaling client.
        assertEquals(2, stub.socketsOn("/ws/signal/r6"))

        // The last controller built is the call screen; it is driven through pause, stop and
        // destroy in that order.
        controllers.last().pause().stop().destroy()
        assertTrue(waitFor(member, "LEAVE_CALL"))
        assertTrue(media.peers.isEmpty())
        assertNull(media.audioTrack)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // Only the recorder's socket remains once the screen's client closes.
        assertTrue(TestStub.idleUntil { stub.socketsOn("/ws/signal/r6") == 1 })
    }

    /**
     * With no permissions granted, a refusal must show a hint, start no service, and open the
     * app's settings page when the hint is tapped.
     */
    @Test
    fun refusingTheMicrophoneShowsTheSettingsHint() {
        val activity = call("r4", granted = emptyArray())
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Answers the request with code 4501 and every permission denied; -1 is
        // PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(4501, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        val status = activity.findViewById<TextView>(R.id.call_status_text)
        assertTrue(status.text.startsWith("Microphone/camera permission required"))
        assertTrue(startedService(activity).isEmpty())
        status.performClick()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * Registers a back and a front camera, starts a video call for two users, and checks the
     * capturer, the foreground service type and which renderer each video track feeds.
     */
    @Test
    fun videoCallStartsTheFrontCameraAndShowsEachMembersVideo() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        val alice = call("r5", "VIDEO", "alice", mic + Manifest.permission.CAMERA)
        assertNotNull(alice.groupCallController.media.cameraCapturer)
        val start = startedService(alice).single()
        assertTrue(start.getBooleanExtra("extra_is_video", false))
        // The manifest declares the foreground type that the call service passes.
        val service = Robolectric.buildService(CallForegroundService::class.java, start).create().startCommand(0, 1).get()
        // The declared type must include every bit the service passes. Masking the declared type
        // by the service's type leaves it unchanged only then. For example, a service type of
        // 0b110 and a declared type of 0b111 give 0b110 and pass, while a declared type of 0b010
        // gives 0b010 and fails.
        val declared = app.packageManager.getServiceInfo(ComponentName(app, CallForegroundService::class.java), 0).foregroundServiceType
        assertEquals(service.foregroundServiceType, declared and service.foregroundServiceType)

        // The first member has joined before the second screen starts.
        joined(alice)
        val bob = call("r5", "VIDEO", "bob", mic + Manifest.permission.CAMERA)
        // The video tracks arriving on the connection to the other member; the list is empty while
        // there is no PeerEntry or connection yet.
        fun received(me: CallActivity, other: String) = (me.groupCallController.media.peers[other] as? unnamed.PeerEntry)
            ?.connection?.receivers.orEmpty().map { it.track() }.filterIsInstance<VideoTrack>()
        assertTrue(TestStub.idleUntil { received(alice, "bob").isNotEmpty() && received(bob, "alice").isNotEmpty() })
        for ((me, other) in listOf(alice to "bob", bob to "alice")) {
            val media = me.groupCallController.media
            assertTrue(me.findViewById<SurfaceViewRenderer>(R.id.call_local_video) in media.videoTrack.sinks)
            val video = received(me, other).single()
            assertEquals("nullport-video0", video.id())
            // Each received video feeds only the remote renderer, while the local track feeds the
            // local one.
            assertEquals(listOf(me.findViewById<SurfaceViewRenderer>(R.id.call_remote_video)), video.sinks)
        }
    }

    /**
     * Feeds signals straight into handleSignal to check name normalising, dropping of senders
     * outside the participant list, and peer creation and removal.
     */
    @Test
    fun handleSignalKeepsTheRosterAndIgnoresOutsiders() {
        val activity = call("r7")
        joined(activity)
        // The sender and participant names are padded and in mixed case, yet the state keys them
        // trimmed and lowercased.
        activity.handleSignal(signal("HAND_RAISED", " Bob ", "r7", participants = listOf("Alice", " BOB ")))
        assertTrue(state(activity).participants.getValue("bob").handRaised)
        activity.handleSignal(signal("SELF_MUTED", "mallory", "r7"))
        assertFalse("mallory" in state(activity).participants)
        activity.handleSignal(signal("SELF_MUTED", "bob", "r7"))
        activity.handleSignal(signal("HAND_LOWERED", "bob", "r7"))
        assertEquals(listOf(true, false), state(activity).participants.getValue("bob").let { listOf(it.muted, it.handRaised) })
        // An OFFER under the screen's own user name with empty SDP creates no peer.
        activity.handleSignal(signal("OFFER", "alice", "r7", JSONObject().put("sdp", "")))
        assertTrue(activity.groupCallController.media.peers.isEmpty())
        activity.handleSignal(signal("JOIN_CALL", "bob", "r7"))
        assertTrue(activity.groupCallController.media.peers.containsKey("bob"))
        activity.handleSignal(signal("HANGUP", "bob", "r7"))
        assertTrue(activity.groupCallController.media.peers.isEmpty())
        assertFalse("bob" in state(activity).participants)
    }

    /**
     * Walks one initiating peer through disconnect, recovery and repeated failure, then checks
     * that a peer created from an offer only marks itself recovering.
     */
    @Test
    fun iceRecoveryRestartsAnInitiatorThenAbandonsAndWaitsAsAnswerer() {
        val activity = call("r8")
        joined(activity)
        val media = activity.groupCallController.media
        activity.handleSignal(signal("JOIN_CALL", "carol", "r8"))
        val entry = media.peers["carol"] as unnamed.PeerEntry
        // DISCONNECTED only arms a timer; nothing else changes at once.
        media.onIceConnectionChange("carol", IceConnectionState.DISCONNECTED)
        assertNotNull(entry.disconnectTimer)
        // Five seconds of main-looper time fire the disconnect timer, which counts one attempt,
        // arms a fail timer and marks the peer pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, entry.callState.attempts)
        assertNotNull(entry.failTimer)
        assertEquals(setOf("carol"), state(activity).pendingPeers)
        assertTrue(TestStub.idleUntil { roster(activity) == listOf<Any>("carol (reconnecting)") })
        // Reconnecting resets the attempt count, cancels the fail timer and clears the pending
        // mark.
        media.onIceConnectionChange("carol", IceConnectionState.CONNECTED)
        assertEquals(0, entry.callState.attempts)
        assertNull(entry.failTimer)
        assertTrue(state(activity).pendingPeers.isEmpty())
        assertTrue(TestStub.idleUntil { roster(activity) == listOf<Any>("carol") })
        // Two failures count two attempts while the peer stays; the third removes both the peer
        // and its participant entry.
        repeat(2) { media.onIceConnectionChange("carol", IceConnectionState.FAILED) }
        assertEquals(2, entry.callState.attempts)
        media.onIceConnectionChange("carol", IceConnectionState.FAILED)
        assertFalse(media.peers.containsKey("carol"))
        assertFalse("carol" in state(activity).participants)

        // A peer created from an incoming OFFER is the answering side. On FAILED it only becomes
        // recovering, with no attempt counted and no fail timer.
        activity.handleSignal(signal("OFFER", "dave", "r8", JSONObject().put("sdp", "v=0\r\nm=audio 9 RTP 111\r\na=mid:0\r\n")))
        val answerer = media.peers["dave"] as unnamed.PeerEntry
        media.onIceConnectionChange("dave", IceConnectionState.FAILED)
        assertTrue(answerer.callState.recovering)
        assertEquals(0, answerer.callState.attempts)
        assertNull(answerer.failTimer)
    }
}
