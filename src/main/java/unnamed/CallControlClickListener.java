/*
 * Handles taps on the call screen's controls for a CallActivity, with controlId choosing one
 * behaviour per listener. The mute and hand-raise toggles rewrite the controller's shared state
 * flow with compare-and-set and then publish an event string. The audio button builds a list of
 * the output routes currently available and steps the activity's saved index through it. Any other
 * id tears the call down in this order: leave signal, roster and peers, media objects, state
 * reset, signaling close, audio reset, service hang-up, then finishing the activity.
 */
package unnamed;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.nullport.endpoint.service.CallForegroundService;
import app.nullport.endpoint.ui.CallActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.flow.MutableStateFlow;

import org.webrtc.AudioTrack;
import org.webrtc.MediaSource;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class CallControlClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick: 0 opens the app settings, 1 toggles mute, 2 toggles the
     * raised hand, 3 cycles the audio route, and every other value hangs up.
     */
    public final int controlId;
    /**
     * Activity whose controllers, signaling client and route counter the branches read and update;
     * a controller read before it was assigned raises an uninitialized-property exception instead
     * of continuing.
     */
    public final CallActivity activity;

    public CallControlClickListener(CallActivity activity, int controlId) {
        this.controlId = controlId;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.controlId) {
            case 0: {
                CallActivity this$0 = this.activity;
                RuntimeHelpers.checkNotNullParameter(this$0, "this$0");
                // Opens this app's system settings page; failures are ignored.
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package name is turned into a package: URI so that the details screen
                    // opens for this app in particular.
                    intent.setData(Uri.fromParts("package", this$0.getPackageName(), null));
                    this$0.startActivity(intent);
                } catch (Exception e) {
                }
                return;
            }
            case 1: {
                CallActivity this$0 = this.activity;
                RuntimeHelpers.checkNotNullParameter(this$0, "this$0");
                GroupCallController controller = this$0.groupCallController;
                if (controller == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("groupCallController");
                    throw null;
                }
                MutableStateFlow stateFlow = controller.stateFlow;
                // While the state is force-muted the tap does nothing: the state is not changed
                // and no event is published.
                if (!((CallStateCopier) stateFlow.getValue()).forceMuted) {
                    // The target value is computed once, from the state read before the loop. A
                    // retry after a concurrent change still writes the opposite of what was read
                    // here, while each copy takes its other fields from the newest state.
                    boolean muted = !((CallStateCopier) stateFlow.getValue()).muted;
                    Object current;
                    // Retries until the new state is applied atomically.
                    while (!stateFlow.compareAndSet(current = stateFlow.getValue(),
                            CallStateCopier.copy((CallStateCopier) current, null, null, null, false, muted, null, null, false, 495))) {
                    }
                    // Published only after the flow already holds the new value, with the event
                    // name matching the direction of the change.
                    controller.publishEvent(muted ? "SELF_MUTED" : "SELF_UNMUTED");
                }
                return;
            }
            case 2: {
                CallActivity this$0 = this.activity;
                RuntimeHelpers.checkNotNullParameter(this$0, "this$0");
                GroupCallController controller = this$0.groupCallController;
                if (controller == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("groupCallController");
                    throw null;
                }
                MutableStateFlow stateFlow = controller.stateFlow;
                // Unlike mute, raising the hand has no force gate, so each tap flips the flag read
                // here.
                boolean handRaised = !((CallStateCopier) stateFlow.getValue()).handRaised;
                Object current;
                // Retries until the new state is applied atomically.
                while (!stateFlow.compareAndSet(current = stateFlow.getValue(),
                        CallStateCopier.copy((CallStateCopier) current, null, null, null, handRaised, false, null, null, false, 503))) {
                }
                controller.publishEvent(handRaised ? "HAND_RAISED" : "HAND_LOWERED");
                return;
            }
            case 3: {
                CallActivity this$02 = this.activity;
                RuntimeHelpers.checkNotNullParameter(this$02, "this$0");
                DeviceSwitchController deviceSwitchController = this$02.deviceSwitchController;
                if (deviceSwitchController == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("deviceSwitchController");
                    throw null;
                }
                // Earpiece and speaker are always offered, so the list has at least two entries
                // and the modulo below never divides by zero. Bluetooth and wired routes are
                // appended only when matching outputs are present.
                AudioRoute[] elements = {AudioRoute.EARPIECE, AudioRoute.SPEAKER};
                List mutableListOf = RuntimeHelpers.mutableListOf(elements);
                // Only output devices are checked.
                AudioDeviceInfo[] devices = ((AudioManager) deviceSwitchController.audioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                RuntimeHelpers.checkNotNullExpressionValue(devices, "getDevices(...)");
                int length = devices.length;
                List asList;
                // An empty device array gives an empty list, one device gives a single-item list,
                // and more devices give a copied ArrayList. Both scans below read this same list.
                if (length != 0) {
                    if (length != 1) {
                        asList = new ArrayList(ArraysKt.asList(devices));
                    } else {
                        asList = RuntimeHelpers.listOf(devices[0]);
                    }
                } else {
                    asList = CollectionsKt.emptyList();
                }
                if (!asList.isEmpty()) {
                    for (AudioDeviceInfo info : (List<AudioDeviceInfo>) asList) {
                        int type = info.getType();
                        // A Bluetooth SCO or A2DP output adds one Bluetooth route, and the break
                        // keeps it from being added twice.
                        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                            mutableListOf.add(AudioRoute.BLUETOOTH_SCO);
                            break;
                        }
                    }
                }
                // A wired headset or headphones add one wired route after any Bluetooth route, so
                // with both present the order is earpiece, speaker, Bluetooth, wired.
                if (!asList.isEmpty()) {
                    for (AudioDeviceInfo info : (List<AudioDeviceInfo>) asList) {
                        int type2 = info.getType();
                        if (type2 == AudioDeviceInfo.TYPE_WIRED_HEADSET || type2 == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                            mutableListOf.add(AudioRoute.WIRED_HEADSET);
                            break;
                        }
                    }
                }
                // The list always holds the two fixed routes, so this branch runs on every tap.
                if (!mutableListOf.isEmpty()) {
                    // The activity keeps the counter across clicks, so each click moves to the
                    // next route. With three routes and audioRouteIndex 2, the next index is (2 + 1)
                    // % 3 = 0. If a device disconnects, the list shrinks and the modulo keeps the
                    // index in range.
                    int index = this$02.audioRouteIndex = (this$02.audioRouteIndex + 1) % mutableListOf.size();
                    DeviceSwitchController deviceSwitchController2 = this$02.deviceSwitchController;
                    if (deviceSwitchController2 == null) {
                        RuntimeHelpers.throwUninitializedPropertyAccessException("deviceSwitchController");
                        throw null;
                    }
                    // The route is taken from the list built on this tap, so a device that
                    // appeared since the last tap joins the cycle at once.
                    AudioRoute route = (AudioRoute) mutableListOf.get(index);
                    RuntimeHelpers.checkNotNullParameter(route, "route");
                    AudioManager audioManager = (AudioManager) deviceSwitchController2.audioManager;
                    // The enum ordinal picks the settings. Ordinals 0 and 3 stop Bluetooth SCO and
                    // turn the speaker off, 1 stops SCO and turns the speaker on, and 2 turns the
                    // speaker off before starting SCO. Any other ordinal changes nothing but is
                    // still logged.
                    int ordinal = route.ordinal();
                    if (ordinal == 0) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setSpeakerphoneOn(false);
                    } else if (ordinal == 1) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setSpeakerphoneOn(true);
                    } else if (ordinal == 2) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } else if (ordinal == 3) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // The controller's tag object serves as the log tag for the route message.
                    String str = (String) deviceSwitchController2.tag;
                    Log.i(str, "Switched audio route to " + route);
                }
                return;
            }
            default: {
                CallActivity this$03 = this.activity;
                RuntimeHelpers.checkNotNullParameter(this$03, "this$0");
                GroupCallController controller2 = this$03.groupCallController;
                if (controller2 == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("groupCallController");
                    throw null;
                }
                MutableStateFlow stateFlow = controller2.stateFlow;
                // The state is read once here and used for the leave signal and the roster
                // cleanup, because the flow is replaced by a fresh state further down.
                CallStateCopier uiState = (CallStateCopier) stateFlow.getValue();
                String str2 = uiState.roomId;
                // Without a room id no LEAVE_CALL signal is sent, but the rest of the teardown
                // still runs.
                if (str2 != null) {
                    controller2.signalSender.send(new CallSignal(str2, null, uiState.userId, uiState.callType, "LEAVE_CALL", null, 480));
                }
                // For each participant key, the roster's tag entry keyed by the room id is
                // removed; a null room id skips the removal.
                for (String participant : (Set<String>) uiState.participants.keySet()) {
                    String str3 = uiState.roomId;
                    if (str3 == null) {
                        continue;
                    }
                    ParticipantTags roster = controller2.roster;
                    roster.getClass();
                    roster.tags.remove(str3);
                }
                CallMediaEngine callMediaEngine = controller2.media;
                Set peerIds = ((AbstractMap) callMediaEngine.peers).keySet();
                RuntimeHelpers.checkNotNullExpressionValue(peerIds, "<get-keys>(...)");
                // Peer ids are copied into a list first, so the loop walks a snapshot rather than
                // the live key set of the peers map while removePeer runs.
                for (String str4 : (List<String>) CollectionsKt.toList(peerIds)) {
                    RuntimeHelpers.checkNotNull(str4);
                    callMediaEngine.removePeer(str4);
                }
                VideoCapturer videoCapturer = callMediaEngine.cameraCapturer;
                if (videoCapturer != null) {
                    // A failure to stop capture is wrapped and discarded, so disposal and the rest
                    // of the teardown still run.
                    try {
                        videoCapturer.stopCapture();
                    } catch (Throwable th) {
                        RuntimeHelpers.createFailure(th);
                    }
                }
                // The capturer is disposed and cleared even when stopping it failed.
                VideoCapturer videoCapturer2 = callMediaEngine.cameraCapturer;
                if (videoCapturer2 != null) {
                    videoCapturer2.dispose();
                }
                callMediaEngine.cameraCapturer = null;
                SurfaceTextureHelper surfaceTextureHelper = callMediaEngine.surfaceHelper;
                if (surfaceTextureHelper != null) {
                    surfaceTextureHelper.dispose();
                }
                callMediaEngine.surfaceHelper = null;
                // Tracks are disposed before their sources, and all four fields are nulled
                // afterwards so that a later teardown finds nothing to dispose a second time.
                AudioTrack audioTrack = callMediaEngine.audioTrack;
                if (audioTrack != null) {
                    audioTrack.dispose();
                }
                VideoTrack videoTrack = callMediaEngine.videoTrack;
                if (videoTrack != null) {
                    videoTrack.dispose();
                }
                MediaSource audioSource = callMediaEngine.audioSource;
                if (audioSource != null) {
                    audioSource.dispose();
                }
                VideoSource videoSource = callMediaEngine.videoSource;
                if (videoSource != null) {
                    videoSource.dispose();
                }
                callMediaEngine.audioTrack = null;
                callMediaEngine.videoTrack = null;
                callMediaEngine.audioSource = null;
                callMediaEngine.videoSource = null;
                // Replaces the whole state with a newly constructed default object instead of
                // copying the old one, so no field of the ended call carries over to collectors.
                stateFlow.setValue(new CallStateCopier());
                SignalingClient signalingClient = this$03.signalingClient;
                if (signalingClient == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("signalingClient");
                    throw null;
                }
                // Signaling is closed only after the leave signal was handed to the sender above.
                signalingClient.close();
                DeviceSwitchController deviceSwitchController3 = this$03.deviceSwitchController;
                if (deviceSwitchController3 == null) {
                    RuntimeHelpers.throwUninitializedPropertyAccessException("deviceSwitchController");
                    throw null;
                }
                ((AudioManager) deviceSwitchController3.audioManager).stopBluetoothSco();
                ((AudioManager) deviceSwitchController3.audioManager).setBluetoothScoOn(false);
                ((AudioManager) deviceSwitchController3.audioManager).setSpeakerphoneOn(false);
                // Once Bluetooth SCO and the speaker are off, the audio mode returns to
                // MODE_NORMAL.
                deviceSwitchController3.audioManager.setMode(AudioManager.MODE_NORMAL);
                // An explicit intent with the hang-up action tells the foreground service to end
                // the call.
                Intent intent = new Intent(this$03, CallForegroundService.class);
                intent.setAction("app.nullport.endpoint.HANG_UP_CALL");
                // startService only delivers the intent; the activity finishes right after without
                // waiting for the service.
                this$03.startService(intent);
                this$03.finish();
                return;
            }
        }
    }
}
