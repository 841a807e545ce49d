/*
 * Runs one room's group audio or video call screen. onCreate reads the room code and call type,
 * builds the auth store, EGL context, device switch controller, signaling client and
 * GroupCallController, wires the renderers and buttons, and calls startCall once microphone and
 * camera permission are held, either at once or from onRequestPermissionsResult. startCall builds
 * local media in the controller's media engine, connects signaling and starts a foreground
 * service. Signals come back through handleSignal, which filters by roster and sender, drives peer
 * connections and updates participant state with compare-and-set loops. onDestroy clicks hang-up
 * while signaling is not suspended, then releases the renderers and EGL.
 */
package app.nullport.endpoint.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nullport.endpoint.R;
import app.nullport.endpoint.service.CallForegroundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;

import unnamed.AnswerCallback;
import unnamed.AnswerObserver;
import unnamed.BaseActivity;
import unnamed.CallControlClickListener;
import unnamed.CallMediaEngine;
import unnamed.TextRowAdapter;
import unnamed.CallSignal;
import unnamed.CallSignalListener;
import unnamed.CallStateCopier;
import kotlinx.coroutines.flow.MutableStateFlow;
import unnamed.RuntimeHelpers;
import unnamed.AuthStore;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import unnamed.DeviceSwitchController;
import kotlin.collections.MapsKt;
import unnamed.GroupCallController;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import unnamed.JoinCallRoutineKt;
import unnamed.JoinCallSetupRoutineKt;
import kotlin.Lazy;
import unnamed.LazyInitializer;
import unnamed.MuteRunnable;
import unnamed.ParticipantState;
import unnamed.ParticipantTags;
import unnamed.PeerEntry;
import androidx.core.content.ContextCompat;
import unnamed.PermissionCompat;
import unnamed.SignalingClient;
import okhttp3.OkHttpClient;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Acts as the CallSignalListener that SignalingClient is built with in onCreate, so signals arrive
 * in handleSignal and mute changes in onMuteChanged.
 */
public final class CallActivity extends BaseActivity implements CallSignalListener {
    public static final int STABLE = 0;
    public String roomCode;
    public String callType;
    public GroupCallController groupCallController;
    public AuthStore sessionStore;
    public SignalingClient signalingClient;
    public DeviceSwitchController deviceSwitchController;
    public EglBase eglBase;
    public final Lazy mainHandler = RuntimeHelpers.lazy(LazyInitializer.INSTANCE);
    /**
     * A single STUN server is the only ICE server configured; handleSignal passes this list to
     * createPeerConnection for both JOIN_CALL and fresh OFFER peers.
     */
    public List iceServers = RuntimeHelpers.listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
    public int audioRouteIndex;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_call);

        // Without a room code there is nothing to join, so the screen closes before any field is
        // set; onDestroy relies on this and checks eglBase for null.
        String roomCode = getIntent().getStringExtra("extra_room_code");
        if (roomCode == null) {
            finish();
            return;
        }
        // A missing call type falls back to "AUDIO"; everywhere below only the exact string
        // "VIDEO" turns on camera work, so any other value behaves as audio.
        String callType = getIntent().getStringExtra("extra_call_type");
        String callType2 = callType != null ? callType : "AUDIO";
        this.roomCode = roomCode;
        this.callType = callType2;

        Context applicationContext = getApplicationContext();
        RuntimeHelpers.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.sessionStore = new AuthStore(applicationContext);

        EglBase create = EglBase.create();
        RuntimeHelpers.checkNotNullExpressionValue(create, "create(...)");
        this.eglBase = create;

        Context applicationContext2 = getApplicationContext();
        RuntimeHelpers.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        this.deviceSwitchController = new DeviceSwitchController(applicationContext2);

        // The order matters: sessionStore must exist before SignalingClient takes it, and this
        // activity is passed as the listener that receives parsed signals.
        this.signalingClient = new SignalingClient(new OkHttpClient(), this.sessionStore, this);

        Context applicationContext3 = getApplicationContext();
        RuntimeHelpers.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
        // GroupCallController needs both the EGL context and the signaling client, so it is built
        // only after both; each null branch below reports the property that was not set.
        EglBase eglBase = this.eglBase;
        if (eglBase != null) {
            SignalingClient signalingClient = this.signalingClient;
            if (signalingClient != null) {
                this.groupCallController = new GroupCallController(applicationContext3, eglBase, signalingClient);

                // Both renderers share the one EglBase context, which is the same context the
                // controller's media engine uses later for the camera SurfaceTextureHelper.
                SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) findViewById(R.id.call_local_video);
                EglBase eglBase2 = this.eglBase;
                if (eglBase2 != null) {
                    surfaceViewRenderer.init(eglBase2.getEglBaseContext(), null);

                    SurfaceViewRenderer surfaceViewRenderer2 = (SurfaceViewRenderer) findViewById(R.id.call_remote_video);
                    EglBase eglBase3 = this.eglBase;
                    if (eglBase3 != null) {
                        surfaceViewRenderer2.init(eglBase3.getEglBaseContext(), null);
                        // Only one remote renderer exists, so the media engine sends the remote
                        // video it renders into this single view regardless of how many peers
                        // join.
                        this.groupCallController.media.remoteVideoSink = surfaceViewRenderer2;

                        // The roster strip scrolls sideways; its adapter is attached later, after
                        // permissions are checked.
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.call_roster_recycler);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

                        ((Button) findViewById(R.id.call_mute_button)).setOnClickListener(new CallControlClickListener(this, 1));
                        ((Button) findViewById(R.id.call_hand_raise_button)).setOnClickListener(new CallControlClickListener(this, 2));
                        ((Button) findViewById(R.id.call_switch_device_button)).setOnClickListener(new CallControlClickListener(this, 3));
                        ((Button) findViewById(R.id.call_hangup_button)).setOnClickListener(new CallControlClickListener(this, 4));

                        // The microphone is always needed; camera is added only for VIDEO calls,
                        // notification permission only on API 33 and up, and Bluetooth connect
                        // only on API 31 and up, since those runtime permissions do not exist on
                        // older releases.
                        ArrayList arrayList = RuntimeHelpers.arrayListOf(new String[]{"android.permission.RECORD_AUDIO"});
                        String str = this.callType;
                        if (str == null) {
                            RuntimeHelpers.throwUninitializedPropertyAccessException("callType");
                            throw null;
                        } else {
                            if (RuntimeHelpers.areEqual(str, "VIDEO")) {
                                arrayList.add("android.permission.CAMERA");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                arrayList.add("android.permission.POST_NOTIFICATIONS");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                arrayList.add("android.permission.BLUETOOTH_CONNECT");
                            }

                            // Only permissions not yet granted are requested. For example, a VIDEO
                            // call on API 34 with only RECORD_AUDIO granted asks for CAMERA,
                            // POST_NOTIFICATIONS and BLUETOOTH_CONNECT.
                            ArrayList missing = new ArrayList<>();
                            for (Object p : arrayList) {
                                if (ContextCompat.checkSelfPermission(this, (String) p) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(p);
                                }
                            }

                            // When everything is already granted the call starts now; otherwise
                            // startCall waits for onRequestPermissionsResult, which matches the
                            // same request code 4501.
                            if (missing.isEmpty()) {
                                startCall();
                            } else {
                                PermissionCompat.requestPermissions(this, (String[]) missing.toArray(new String[0]), 4501);
                            }

                            // The adapter is attached and the join routine launched in both
                            // branches, so the roster coroutine runs even while the permission
                            // dialog is still open.
                            TextRowAdapter callSessionRef = new TextRowAdapter();
                            recyclerView.setAdapter(callSessionRef);
                            RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(this), null, (scope, cont) -> JoinCallRoutineKt.joinCallRoutine((CoroutineScope) scope, this, callSessionRef, (Continuation) cont), 3);
                            return;
                        }
                    }
                } else {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("eglBase");
                    throw null;
                }
            } else {
                RuntimeHelpers.throwUninitializedPropertyAccessException("signalingClient");
                throw null;
            }
        } else {
            RuntimeHelpers.throwUninitializedPropertyAccessException("eglBase");
            throw null;
        }

        RuntimeHelpers.throwUninitializedPropertyAccessException("eglBase");
        throw null;
    }

    /**
     * Hang-up is clicked only while signaling is not suspended; startCall clears suspended, so a
     * screen destroyed before the call started skips the click.
     */
    @Override
    public final void onDestroy() {
        // A screen that goes away without its hang-up (back, rotation) leaves the call the same
        // way, so its media, peers, signaling and audio mode are released. Hang-up closes
        // signaling, so a call is left once.
        SignalingClient signaling = this.signalingClient;
        if (signaling != null && !signaling.suspended) {
            findViewById(R.id.call_hangup_button).performClick();
        }
        super.onDestroy();
        ((SurfaceViewRenderer) findViewById(R.id.call_local_video)).release();
        ((SurfaceViewRenderer) findViewById(R.id.call_remote_video)).release();
        // The renderers, which were initialized with this EglBase's context, are released first
        // and the EglBase itself last.
        EglBase eglBase = this.eglBase;
        // Not set when onCreate finished early without a room code.
        if (eglBase != null) {
            eglBase.release();
        }
    }

    /**
     * Filters each signal by room and sender, then dispatches on its type. State changes go
     * through the controller's MutableStateFlow with compare-and-set retries, and peer work
     * through its CallMediaEngine, whose peers map is keyed by trimmed lower-case names.
     */
    @Override
    public final void handleSignal(CallSignal callSignal) {
        GroupCallController groupCallController = this.groupCallController;
        if (groupCallController != null) {
            // The same ICE server list is used for every peer created from a signal.
            List list = this.iceServers;
            RuntimeHelpers.checkNotNullParameter(list, "iceServers");
            // Signals without a room id are ignored entirely, since both the roster and the answer
            // callback are keyed by room.
            String str = callSignal.roomId;
            if (str != null) {
                List list2 = callSignal.participants;
                // A non-empty participant list replaces the room's roster with normalized names:
                // [" Alice ", "BOB"] becomes the set {"alice", "bob"}. An empty list keeps the
                // previous roster.
                if (!list2.isEmpty()) {
                    ParticipantTags participantTags = groupCallController.roster;
                    participantTags.getClass();
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                    Iterator it = list2.iterator();
                    while (it.hasNext()) {
                        arrayList.add(StringsKt.trim((String) it.next()).toString().toLowerCase(Locale.ROOT));
                    }
                    participantTags.tags.put(str, CollectionsKt.toSet(arrayList));
                }
                // The sender is normalized the same way as roster entries so the membership test
                // compares like with like; a missing sender becomes empty and the signal is
                // dropped by the length check below.
                String str2 = callSignal.sender;
                String lowerCase = str2 != null ? StringsKt.trim(str2).toString().toLowerCase(Locale.ROOT) : null;
                if (lowerCase == null) {
                    lowerCase = "";
                }
                if (lowerCase.length() != 0) {
                    ParticipantTags participantTags2 = groupCallController.roster;
                    participantTags2.getClass();
                    // A sender is rejected only when the room already has a roster and the sender
                    // is not in it; with no roster stored for the room, any sender is accepted.
                    Set set = participantTags2.tags.get(str);
                    if (set != null) {
                        String lowerCase2 = StringsKt.trim(lowerCase).toString().toLowerCase(Locale.ROOT);
                        RuntimeHelpers.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                        if (!set.contains(lowerCase2)) {
                            return;
                        }
                    }

                    // The type is matched by its hashCode and then confirmed with equals; a hash
                    // match whose string differs, and any unknown type, just returns.
                    String str3 = callSignal.type;
                    switch (str3.hashCode()) {
                        case -1973419949:
                            // This side initiates: the peer connection is created first (third
                            // argument true, where a fresh OFFER passes false) so createOffer has
                            // a connection to use, and video is offered only when the current
                            // state's call type is "VIDEO".
                            if (str3.equals("JOIN_CALL")) {
                                CallMediaEngine callMediaEngine = groupCallController.media;
                                callMediaEngine.createPeerConnection(lowerCase, list, true);
                                MutableStateFlow callStateFlow = groupCallController.stateFlow;
                                callMediaEngine.createOffer(lowerCase, RuntimeHelpers.areEqual(((CallStateCopier) callStateFlow.getValue()).callType, "VIDEO"), false);
                                groupCallController.trackParticipant(lowerCase);
                                return;
                            }
                            return;
                        case -1791457424:
                            if (str3.equals("HAND_LOWERED")) {
                                // Each state update reads the current value, builds a new
                                // participants map and publishes it with compareAndSet; if another
                                // writer changed the flow in between, the loop rereads and tries
                                // again, so no update is lost.
                                MutableStateFlow callStateFlow2 = groupCallController.stateFlow;
                                // Retry until the state update wins the compare-and-set.
                                while (true) {
                                    Object value = callStateFlow2.getValue();
                                    CallStateCopier callStateCopier = (CallStateCopier) value;
                                    Map map = callStateCopier.participants;
                                    ParticipantState updated = (ParticipantState) map.get(lowerCase);
                                    // An unknown sender gets a default "ACTIVE" entry with all
                                    // flags false before the change is applied, so a signal from
                                    // someone not yet tracked still creates their row.
                                    if (updated == null) {
                                        updated = new ParticipantState(lowerCase, "ACTIVE", false, false, false);
                                    }
                                    // HAND_LOWERED and HAND_RAISED differ only in the third
                                    // argument (false here, true there), with the same mask 15.
                                    ParticipantState copy = ParticipantState.copy(updated, false, false, 15);
                                    RuntimeHelpers.checkNotNullParameter(map, "<this>");
                                    Map map2;
                                    // The existing map is never changed in place: an empty one is
                                    // replaced by an immutable singleton, otherwise a
                                    // LinkedHashMap copy keeps the old order with this sender put
                                    // or overwritten.
                                    if (map.isEmpty()) {
                                        map2 = Collections.singletonMap(lowerCase, copy);
                                        RuntimeHelpers.checkNotNullExpressionValue(map2, "singletonMap(...)");
                                    } else {
                                        map2 = new LinkedHashMap(map);
                                        map2.put(lowerCase, copy);
                                    }
                                    // CallStateCopier.copy with mask 447 replaces only the
                                    // participants map passed in; LEAVE_CALL and HANGUP use mask
                                    // 319 so that pendingPeers is replaced as well.
                                    if (callStateFlow2.compareAndSet(value, CallStateCopier.copy(callStateCopier, null, null, null, false, false, map2, null, false, 447))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        case -592084024:
                            if (str3.equals("HAND_RAISED")) {
                                MutableStateFlow callStateFlow3 = groupCallController.stateFlow;
                                while (true) {
                                    Object value4 = callStateFlow3.getValue();
                                    CallStateCopier callStateCopier2 = (CallStateCopier) value4;
                                    Map map3 = callStateCopier2.participants;
                                    ParticipantState updated2 = (ParticipantState) map3.get(lowerCase);
                                    if (updated2 == null) {
                                        updated2 = new ParticipantState(lowerCase, "ACTIVE", false, false, false);
                                    }
                                    // Same update as HAND_LOWERED, with true as the third
                                    // argument.
                                    ParticipantState copy2 = ParticipantState.copy(updated2, false, true, 15);
                                    RuntimeHelpers.checkNotNullParameter(map3, "<this>");
                                    Map map4;
                                    if (map3.isEmpty()) {
                                        map4 = Collections.singletonMap(lowerCase, copy2);
                                        RuntimeHelpers.checkNotNullExpressionValue(map4, "singletonMap(...)");
                                    } else {
                                        map4 = new LinkedHashMap(map3);
                                        map4.put(lowerCase, copy2);
                                    }
                                    if (callStateFlow3.compareAndSet(value4, CallStateCopier.copy(callStateCopier2, null, null, null, false, false, map4, null, false, 447))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        case 72299:
                            if (str3.equals("ICE")) {
                                // A signal whose payload lacks a "candidate" object is ignored.
                                JSONObject optJSONObject = callSignal.payload.optJSONObject("candidate");
                                if (optJSONObject == null) {
                                    return;
                                }
                                // A missing sdpMLineIndex reads as 0 and missing strings as empty,
                                // following org.json's opt defaults.
                                IceCandidate iceCandidate = new IceCandidate(optJSONObject.optString("sdpMid"), optJSONObject.optInt("sdpMLineIndex"), optJSONObject.optString("candidate"));
                                CallMediaEngine callMediaEngine2 = groupCallController.media;
                                callMediaEngine2.getClass();
                                // The candidate is applied only when a peer entry with a
                                // connection exists for the sender; otherwise it is ignored.
                                PeerEntry peerEntry = (PeerEntry) callMediaEngine2.peers.get(StringsKt.trim(lowerCase).toString().toLowerCase(Locale.ROOT));
                                if (peerEntry != null) {
                                    PeerConnection peerConnection = peerEntry.connection;
                                    if (peerConnection != null) {
                                        peerConnection.addIceCandidate(iceCandidate);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        case 75113020:
                            if (str3.equals("OFFER")) {
                                // An empty or absent "sdp" string is treated as no offer and the
                                // signal is ignored.
                                String optString = callSignal.payload.optString("sdp");
                                RuntimeHelpers.checkNotNull(optString);
                                if (optString.length() <= 0) {
                                    optString = null;
                                }
                                if (optString == null) {
                                    return;
                                }
                                CallMediaEngine callMediaEngine3 = groupCallController.media;
                                // A normal offer gets a fresh peer connection, while an
                                // ICE-restart offer reuses the peer already held for this sender.
                                if (!callSignal.payload.optBoolean("is_ice_restart", false)) {
                                    callMediaEngine3.createPeerConnection(lowerCase, list, false);
                                }
                                // The remote offer is set before the answer is created, since an
                                // answer is built against the remote description.
                                callMediaEngine3.setRemoteDescription(lowerCase, new SessionDescription(SessionDescription.Type.OFFER, optString));
                                MutableStateFlow callStateFlow4 = groupCallController.stateFlow;
                                boolean isVideo = RuntimeHelpers.areEqual(((CallStateCopier) callStateFlow4.getValue()).callType, "VIDEO");
                                // The callback keeps the room id and sender so the finished answer
                                // can be sent back to that sender in that room.
                                AnswerCallback answerCallback = new AnswerCallback(groupCallController, str, lowerCase);
                                PeerEntry peerEntry2 = (PeerEntry) callMediaEngine3.peers.get(StringsKt.trim(lowerCase).toString().toLowerCase(Locale.ROOT));
                                if (peerEntry2 != null) {
                                    // The answer always asks to receive audio and asks to receive
                                    // video only when the call type is "VIDEO"; with no peer entry
                                    // for the sender no answer is created, though the participant
                                    // is still tracked.
                                    MediaConstraints mediaConstraints = new MediaConstraints();
                                    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                                    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(isVideo)));
                                    AnswerObserver answerObserver = new AnswerObserver(peerEntry2, answerCallback);
                                    peerEntry2.connection.createAnswer(answerObserver, mediaConstraints);
                                }
                                groupCallController.trackParticipant(lowerCase);
                                return;
                            }
                            return;
                        case 484203270:
                            if (str3.equals("LEAVE_CALL")) {
                                // The peer is removed before the state update, so the media engine
                                // stops handling this sender first.
                                groupCallController.media.removePeer(lowerCase);
                                MutableStateFlow callStateFlow7 = groupCallController.stateFlow;
                                // Drop the participant from the state, retrying until the compare-and-set wins.
                                while (true) {
                                    Object value5 = callStateFlow7.getValue();
                                    CallStateCopier callStateCopier5 = (CallStateCopier) value5;
                                    Map map9 = callStateCopier5.participants;
                                    RuntimeHelpers.checkNotNullParameter(map9, "<this>");
                                    LinkedHashMap map10 = new LinkedHashMap(map9);
                                    map10.remove(lowerCase);
                                    int size = map10.size();
                                    // Zero remaining entries become the shared empty map, one
                                    // becomes a singleton, and more keep the LinkedHashMap copy.
                                    // The sender is also removed from pendingPeers.
                                    if (callStateFlow7.compareAndSet(value5, CallStateCopier.copy(callStateCopier5, null, null, null, false, false, size != 0 ? size != 1 ? map10 : RuntimeHelpers.toSingletonMap(map10) : MapsKt.emptyMap(), SetsKt.minus(callStateCopier5.pendingPeers, lowerCase), false, 319))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        case 512785048:
                            // Same update pattern as the hand signals, but with second argument
                            // true and mask 27; SELF_UNMUTED passes false in the same position.
                            if (str3.equals("SELF_MUTED")) {
                                MutableStateFlow callStateFlow5 = groupCallController.stateFlow;
                                while (true) {
                                    Object value2 = callStateFlow5.getValue();
                                    CallStateCopier callStateCopier3 = (CallStateCopier) value2;
                                    Map map5 = callStateCopier3.participants;
                                    ParticipantState updated3 = (ParticipantState) map5.get(lowerCase);
                                    if (updated3 == null) {
                                        updated3 = new ParticipantState(lowerCase, "ACTIVE", false, false, false);
                                    }
                                    ParticipantState copy3 = ParticipantState.copy(updated3, true, false, 27);
                                    RuntimeHelpers.checkNotNullParameter(map5, "<this>");
                                    Map map6;
                                    if (map5.isEmpty()) {
                                        map6 = Collections.singletonMap(lowerCase, copy3);
                                        RuntimeHelpers.checkNotNullExpressionValue(map6, "singletonMap(...)");
                                    } else {
                                        map6 = new LinkedHashMap(map5);
                                        map6.put(lowerCase, copy3);
                                    }
                                    if (callStateFlow5.compareAndSet(value2, CallStateCopier.copy(callStateCopier3, null, null, null, false, false, map6, null, false, 447))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        case 1463879775:
                            if (str3.equals("SELF_UNMUTED")) {
                                MutableStateFlow callStateFlow6 = groupCallController.stateFlow;
                                while (true) {
                                    Object value3 = callStateFlow6.getValue();
                                    CallStateCopier callStateCopier4 = (CallStateCopier) value3;
                                    Map map7 = callStateCopier4.participants;
                                    ParticipantState updated4 = (ParticipantState) map7.get(lowerCase);
                                    if (updated4 == null) {
                                        updated4 = new ParticipantState(lowerCase, "ACTIVE", false, false, false);
                                    }
                                    // Same as SELF_MUTED, with false as the second argument.
                                    ParticipantState copy4 = ParticipantState.copy(updated4, false, false, 27);
                                    RuntimeHelpers.checkNotNullParameter(map7, "<this>");
                                    Map map8;
                                    if (map7.isEmpty()) {
                                        map8 = Collections.singletonMap(lowerCase, copy4);
                                        RuntimeHelpers.checkNotNullExpressionValue(map8, "singletonMap(...)");
                                    } else {
                                        map8 = new LinkedHashMap(map7);
                                        map8.put(lowerCase, copy4);
                                    }
                                    if (callStateFlow6.compareAndSet(value3, CallStateCopier.copy(callStateCopier4, null, null, null, false, false, map8, null, false, 447))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        case 1935487934:
                            if (str3.equals("ANSWER")) {
                                String optString2 = callSignal.payload.optString("sdp");
                                RuntimeHelpers.checkNotNull(optString2);
                                if (optString2.length() <= 0) {
                                    optString2 = null;
                                }
                                if (optString2 == null) {
                                    return;
                                }
                                // An answer only sets the remote description on the existing peer;
                                // no peer is created and no participant is tracked here.
                                groupCallController.media.setRemoteDescription(lowerCase, new SessionDescription(SessionDescription.Type.ANSWER, optString2));
                                return;
                            }
                            return;
                        case 2123722381:
                            // Handled exactly like LEAVE_CALL: the peer is removed, then the
                            // sender is dropped from participants and from pendingPeers in one
                            // compare-and-set.
                            if (str3.equals("HANGUP")) {
                                groupCallController.media.removePeer(lowerCase);
                                MutableStateFlow callStateFlow8 = groupCallController.stateFlow;
                                while (true) {
                                    Object value6 = callStateFlow8.getValue();
                                    CallStateCopier callStateCopier6 = (CallStateCopier) value6;
                                    Map map11 = callStateCopier6.participants;
                                    RuntimeHelpers.checkNotNullParameter(map11, "<this>");
                                    LinkedHashMap map12 = new LinkedHashMap(map11);
                                    map12.remove(lowerCase);
                                    int size2 = map12.size();
                                    if (callStateFlow8.compareAndSet(value6, CallStateCopier.copy(callStateCopier6, null, null, null, false, false, size2 != 0 ? size2 != 1 ? map12 : RuntimeHelpers.toSingletonMap(map12) : MapsKt.emptyMap(), SetsKt.minus(callStateCopier6.pendingPeers, lowerCase), false, 319))) {
                                        return;
                                    }
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        } else {
            RuntimeHelpers.throwUninitializedPropertyAccessException("groupCallController");
            throw null;
        }
    }

    /**
     * runOnUiThread runs the MuteRunnable at once when already on the UI thread and posts it
     * otherwise, so the view update happens on the main thread.
     */
    @Override
    public final void onMuteChanged(boolean z) {
        runOnUiThread(new MuteRunnable(z, this));
    }

    /**
     * Starts the call once permissions are held: audio mode first, then local tracks, then
     * signaling, the join setup coroutine and the foreground service, in that order.
     */
    public final void startCall() {
        DeviceSwitchController deviceSwitchController = this.deviceSwitchController;
        if (deviceSwitchController == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("deviceSwitchController");
            throw null;
        }
        // Switching the audio manager into communication mode comes before any track is created.
        deviceSwitchController.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        GroupCallController groupCallController = this.groupCallController;
        if (groupCallController == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("groupCallController");
            throw null;
        }
        Context applicationContext = getApplicationContext();
        RuntimeHelpers.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        String str = this.callType;
        if (str == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("callType");
            throw null;
        }
        boolean isVideo = RuntimeHelpers.areEqual(str, "VIDEO");
        CallMediaEngine callMediaEngine = groupCallController.media;
        PeerConnectionFactory factory = callMediaEngine.connectionFactory;
        try {
            // An audio source and track are always built; the camera steps below run only for
            // "VIDEO" calls.
            AudioSource createAudioSource = factory.createAudioSource(new MediaConstraints());
            callMediaEngine.audioSource = createAudioSource;
            callMediaEngine.audioTrack = factory.createAudioTrack("nullport-audio0", createAudioSource);
            if (isVideo) {
                Camera2Enumerator camera2Enumerator = new Camera2Enumerator(applicationContext);
                String str2 = null;
                String[] deviceNames = camera2Enumerator.getDeviceNames();
                RuntimeHelpers.checkNotNullExpressionValue(deviceNames, "getDeviceNames(...)");
                int length = deviceNames.length;
                int i = 0;
                // The camera is picked by scanning for the first front-facing device; if none is
                // found, the first listed device is used, and with no devices at all no capturer
                // is made.
                while (true) {
                    if (i < length) {
                        String str3 = deviceNames[i];
                        if (camera2Enumerator.isFrontFacing(str3)) {
                            str2 = str3;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                if (str2 == null) {
                    String[] deviceNames2 = camera2Enumerator.getDeviceNames();
                    RuntimeHelpers.checkNotNullExpressionValue(deviceNames2, "getDeviceNames(...)");
                    if (deviceNames2.length == 0) {
                        deviceNames2 = null;
                    }
                    if (deviceNames2 != null) {
                        str2 = deviceNames2[0];
                    }
                }
                if (str2 == null) {
                    RuntimeHelpers.createFailure(new IllegalStateException("No camera device found."));
                } else {
                    // createCapturer can return null; only a real capturer is stored and started.
                    CameraVideoCapturer createCapturer = camera2Enumerator.createCapturer(str2, null);
                    if (createCapturer == null) {
                        RuntimeHelpers.createFailure(new IllegalStateException("Failed to create camera capturer."));
                    } else {
                        callMediaEngine.cameraCapturer = createCapturer;
                        // Frames are captured on a separate "CaptureThread" helper that shares the
                        // EglBase context with the renderers.
                        SurfaceTextureHelper create = SurfaceTextureHelper.create("CaptureThread", callMediaEngine.eglBase.getEglBaseContext());
                        callMediaEngine.surfaceHelper = create;
                        VideoSource createVideoSource = factory.createVideoSource(createCapturer.isScreencast());
                        callMediaEngine.videoSource = createVideoSource;
                        createCapturer.initialize(create, applicationContext, createVideoSource.getCapturerObserver());
                        // Capture is requested at 640×480 and 30 frames per second, and the
                        // resulting track is also shown in the local preview renderer.
                        createCapturer.startCapture(640, 480, 30);
                        callMediaEngine.videoTrack = factory.createVideoTrack("nullport-video0", createVideoSource);
                        callMediaEngine.videoTrack.addSink((SurfaceViewRenderer) findViewById(R.id.call_local_video));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while building local tracks is logged with the media engine's tag, and
            // setup continues with signaling and the service below.
            Log.e(callMediaEngine.logTag, Intrinsics.stringPlus("acquireLocalTracks failed: ", e.getMessage()), e);
            RuntimeHelpers.createFailure(e);
        }
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("signalingClient");
            throw null;
        }
        // suspended is cleared before connecting; onDestroy reads this flag to decide whether a
        // hang-up is still due.
        signalingClient.suspended = false;
        signalingClient.connect();
        RuntimeHelpers.launch(RuntimeHelpers.lifecycleScope(this), null, (scope, cont) -> JoinCallSetupRoutineKt.joinCallSetupRoutine(this, (Continuation) cont), 3);
        // The foreground service gets an id derived from the room: room "abc" becomes call id
        // "call_abc", with the room code as peer label and a boolean video flag.
        Intent intent = new Intent(this, CallForegroundService.class);
        intent.setAction("app.nullport.endpoint.START_CALL");
        String str4 = this.roomCode;
        if (str4 == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
            throw null;
        }
        intent.putExtra("extra_call_id", "call_".concat(str4));
        String str5 = this.roomCode;
        if (str5 == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
            throw null;
        }
        intent.putExtra("extra_peer_label", str5);
        String str6 = this.callType;
        if (str6 == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("callType");
            throw null;
        }
        intent.putExtra("extra_is_video", RuntimeHelpers.areEqual(str6, "VIDEO"));
        startForegroundService(intent);
    }

    /**
     * Checks the real permission state again instead of reading grantResults, so a permission
     * granted in an earlier request also counts.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RuntimeHelpers.checkNotNullParameter(permissions, "permissions");
        RuntimeHelpers.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean microphoneGranted = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        String str = this.callType;
        if (str == null) {
            RuntimeHelpers.throwUninitializedPropertyAccessException("callType");
            throw null;
        }
        // Camera is required only for "VIDEO" calls; for any other type this check is true.
        // Notification and Bluetooth permissions do not block the call.
        boolean cameraGranted = !RuntimeHelpers.areEqual(str, "VIDEO") || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        // Only request code 4501, the one used in onCreate, is handled; other codes do nothing
        // here.
        if (requestCode == 4501 && microphoneGranted && cameraGranted) {
            startCall();
        } else if (requestCode == 4501) {
            TextView textView = (TextView) findViewById(R.id.call_status_text);
            textView.setText("Microphone/camera permission required. Tap here to open App Settings.");
            textView.setOnClickListener(new CallControlClickListener(this, 0));
        }
    }
}
