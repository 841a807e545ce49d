/*
 * Keeps one WebRTC PeerConnection per peer in a concurrent map keyed by the trimmed, lowercased
 * peer key, built from a factory created once in the constructor. createPeerConnection replaces
 * any old entry and attaches whichever local audio and video tracks exist at that moment;
 * createOffer and setRemoteDescription then act on the stored entry. ICE state changes feed a
 * retry state machine that clears timers, posts recovery timeouts on a main-thread Handler,
 * restarts ICE with a new offer, or abandons the peer, and records pending peers in the
 * controller's state flow. removePeer cancels a peer's timers before closing and disposing its
 * connection.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Manages WebRTC peer connections and the local media tracks added to them.
 */
public final class CallMediaEngine {
    public final EglBase eglBase;
    public final Handler mainHandler;
    public final GroupCallController signaling;
    /**
     * Maps normalized peer keys to PeerEntry objects holding the connection, initiator flag, retry
     * state and two timers; a ConcurrentHashMap keeps lookups and removals from different threads
     * from corrupting it.
     */
    public final ConcurrentHashMap peers;
    public final PeerConnectionFactory connectionFactory;
    public final String logTag;
    /**
     * createPeerConnection adds a local track only if it is non-null when that method runs, so a
     * track set later is not attached by this code to connections that already exist.
     */
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceHelper;
    public CameraVideoCapturer cameraCapturer;
    /** The call screen's remote renderer, which each peer's video track is shown on. */
    public VideoSink remoteVideoSink;

    /**
     * Initializes the engine and the global WebRTC PeerConnectionFactory.
     * @param context Application context.
     * @param eglBase Shared EGL base context.
     * @param signaling Controller notified of peer state changes.
     */
    public CallMediaEngine(Context context, EglBase eglBase, GroupCallController signaling) {
        this.eglBase = eglBase;
        this.signaling = signaling;
        this.logTag = "CallMediaEngine";
        // Bound to the main looper, so the 5-second and 15-second peer timeouts run on the main
        // thread and must be cancelled through this same handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.peers = new ConcurrentHashMap();

        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions
                .builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions();
        // WebRTC requires this global initialization before any PeerConnectionFactory is built
        // below.
        PeerConnectionFactory.initialize(initOptions);

        // The two true flags turn on the Intel VP8 hardware encoder and H.264 High profile; both
        // codec factories share the EGL context so hardware codecs can work with GPU textures.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),
                true,
                true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        PeerConnectionFactory factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        RuntimeHelpers.checkNotNullExpressionValue(factory, "createPeerConnectionFactory(...)");
        this.connectionFactory = factory;
    }

    public final void createOffer(String peerKey, boolean includeVideo, boolean iceRestart) {
        RuntimeHelpers.checkNotNullParameter(peerKey, "peerKey");
        // Trimming and lowercasing with Locale.ROOT makes " Bob " and "bob" hit the same entry,
        // and ROOT avoids locale-specific case rules such as the Turkish dotless i.
        String normalizedKey = StringsKt.trim(peerKey).toString().toLowerCase(Locale.ROOT);
        RuntimeHelpers.checkNotNullExpressionValue(normalizedKey, "toLowerCase(...)");

        PeerEntry entry = (PeerEntry) this.peers.get(normalizedKey);
        // No entry for the key means no offer is made and nothing is reported.
        if (entry == null) {
            return;
        }

        PeerConnection pc = entry.connection;
        MediaConstraints constraints = new MediaConstraints();
        // Audio is always requested from the remote side; video only when includeVideo is true,
        // since the flag is written as the string "true" or "false".
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(includeVideo)));

        if (iceRestart) {
            // Added only on request; it makes the new offer carry fresh ICE credentials so
            // connectivity checks start over.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }

        // The observer gets the caller's original key, not the normalized one, plus the restart
        // flag.
        SessionDescriptionObserver observer = new SessionDescriptionObserver(entry, this, peerKey, iceRestart);
        pc.createOffer(observer, constraints);
    }

    public final void createPeerConnection(String peerKey, List<PeerConnection.IceServer> iceServers, boolean isInitiator) {
        String normalized = StringsKt.trim(peerKey).toString().toLowerCase(Locale.ROOT);
        RuntimeHelpers.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        // Removing any existing connection under the same key first makes this a replace: its
        // timers are cancelled and it is closed and disposed before the new one is stored.
        removePeer(normalized);

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is set explicitly because addTrack below is how media is attached under
        // that plan.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        PeerObserver observer = new PeerObserver(this, normalized);
        PeerConnection pc = this.connectionFactory.createPeerConnection(config, observer);
        // On a null connection nothing is stored, so the key ends with no entry at all, since
        // removePeer already dropped any old one.
        if (pc == null) {
            String errorMsg = "createPeerConnection returned null for ".concat(normalized);
            Log.e(this.logTag, errorMsg);
            return;
        }
        if (this.audioTrack != null) {
            // Audio and video are given the same stream id so the remote side can group them as
            // one stream.
            pc.addTrack(this.audioTrack, RuntimeHelpers.listOf("nullport-stream0"));
        }
        if (this.videoTrack != null) {
            pc.addTrack(this.videoTrack, RuntimeHelpers.listOf("nullport-stream0"));
        }

        // The entry is stored only after tracks are added, so a stored entry already carries its
        // local media.
        this.peers.put(normalized, new PeerEntry(pc, isInitiator));
    }

    public final void onIceConnectionChange(String peerKey, PeerConnection.IceConnectionState newState) {
        // Looked up with the key exactly as passed, without the trim and lowercase the other
        // methods apply.
        PeerEntry entry = (PeerEntry) this.peers.get(peerKey);
        if (entry == null) {
            return;
        }

        // WebRTC's IceConnectionState order is NEW, CHECKING, CONNECTED, COMPLETED, FAILED,
        // DISCONNECTED, CLOSED, so ordinals 2 to 6 map by name and both NEW and CHECKING become
        // CHECKING.
        IceStatus mapped;
        int ord = newState.ordinal();
        switch (ord) {
            case 2: mapped = IceStatus.CONNECTED; break;
            case 3: mapped = IceStatus.COMPLETED; break;
            case 4: mapped = IceStatus.FAILED; break;
            case 5: mapped = IceStatus.DISCONNECTED; break;
            case 6: mapped = IceStatus.CLOSED; break;
            default: mapped = IceStatus.CHECKING; break;
        }

        RetryState current = entry.callState;
        RuntimeHelpers.checkNotNullParameter(current, "current");

        // Pick the next retry state and recovery step from the mapped status
        int mappedOrdinal = mapped.ordinal();
        Pair transition;
        // Branches go by IceStatus ordinal: 2 and 3 reset attempts to 0 with no action; 4 keeps
        // attempts, sets the flag false and schedules recovery; 5 goes to the retry logic; any
        // other keeps the current state with no action.
        if (mappedOrdinal != 2 && mappedOrdinal != 3) {
            int currentAttempts = current.attempts;
            if (mappedOrdinal != 4) {
                if (mappedOrdinal != 5) {
                    transition = new Pair(current, Action.NONE);
                } else if (!entry.initiator) {
                    transition = new Pair(new RetryState(currentAttempts, true), Action.NONE);
                } else if (currentAttempts >= 2) {
                    transition = new Pair(current, Action.ABANDON);
                } else {
                    transition = new Pair(new RetryState(currentAttempts + 1, true), Action.RESTART_ICE);
                }
            } else {
                transition = new Pair(new RetryState(currentAttempts, false), Action.SCHEDULE_RECOVERY);
            }
        } else {
            transition = new Pair(new RetryState(0, false), Action.NONE);
        }

        RetryState newState2 = (RetryState) transition.getFirst();
        Action action = (Action) transition.getSecond();
        RuntimeHelpers.checkNotNullParameter(newState2, "<set-?>");
        // The new retry state is stored before the action runs, so the RESTART_ICE branch reads
        // the incremented attempt count.
        entry.callState = newState2;

        boolean isConnectedState = (mapped == IceStatus.CONNECTED) || (mapped == IceStatus.COMPLETED);

        if (RuntimeHelpers.areEqual(action, Action.NONE)) {
            // With NONE, timers are torn down only in a connected or completed status; for other
            // statuses any pending timers are left to fire.
            if (isConnectedState) {
                Runnable disconnectTimer = entry.disconnectTimer;
                if (disconnectTimer != null) {
                    this.mainHandler.removeCallbacks(disconnectTimer);
                }
                Runnable failTimer = entry.failTimer;
                if (failTimer != null) {
                    this.mainHandler.removeCallbacks(failTimer);
                }

                entry.disconnectTimer = null;
                entry.failTimer = null;
                this.signaling.getClass();
                RuntimeHelpers.checkNotNullParameter(peerKey, "peerKey");
                MutableStateFlow callState = this.signaling.stateFlow;
                CallStateCopier currentState;
                CallStateCopier newState3;
                // Compare-and-set loop: if another thread changed the flow's value between read
                // and write, the copy is rebuilt from the fresh value, so concurrent changes to
                // pendingPeers aren't lost.
                do {
                    currentState = (CallStateCopier) callState.getValue();
                    newState3 = CallStateCopier.copy(currentState, null, null, null, false, false, null, SetsKt.minus(currentState.pendingPeers, peerKey), false, 383);
                } while (!callState.compareAndSet(currentState, newState3));
            }
        } else if (RuntimeHelpers.areEqual(action, Action.SCHEDULE_RECOVERY)) {
            // A pending timer is not replaced, so repeated ordinal-4 events don't push the
            // 5-second deadline back.
            if (entry.disconnectTimer == null) {
                PeerTimeout timeout = new PeerTimeout(entry, this, peerKey, 0);
                entry.disconnectTimer = timeout;
                this.mainHandler.postDelayed(timeout, 5000L);
            }
        } else if (RuntimeHelpers.areEqual(action, Action.RESTART_ICE)) {
            Runnable disconnectTimer = entry.disconnectTimer;
            if (disconnectTimer != null) {
                this.mainHandler.removeCallbacks(disconnectTimer);
            }
            entry.disconnectTimer = null;

            int attempts = entry.callState.attempts;
            this.signaling.getClass();
            RuntimeHelpers.checkNotNullParameter(peerKey, "peerKey");
            MutableStateFlow callState = this.signaling.stateFlow;
            CallStateCopier currentState;
            CallStateCopier newState3;
            do {
                currentState = (CallStateCopier) callState.getValue();
                Set pending = currentState.pendingPeers;
                RuntimeHelpers.checkNotNullParameter(pending, "<this>");
                // A new set sized for one more element is built instead of mutating the current
                // one, so the old state value stays intact for compareAndSet and other readers;
                // adding a key already present leaves the set unchanged.
                LinkedHashSet peersSet = new LinkedHashSet<>(RuntimeHelpers.mapCapacity(pending.size() + 1));
                peersSet.addAll(pending);
                peersSet.add(peerKey);
                newState3 = CallStateCopier.copy(currentState, null, null, null, false, false, null, peersSet, false, 383);
            } while (!callState.compareAndSet(currentState, newState3));

            // An existing 15-second fail timer is kept, so a second restart doesn't extend the
            // deadline set by the first.
            if (entry.failTimer == null) {
                PeerTimeout timeout = new PeerTimeout(entry, this, peerKey, 1);
                entry.failTimer = timeout;
                this.mainHandler.postDelayed(timeout, 15000L);
            }

            boolean isVideo = this.videoTrack != null;
            // The restart offer asks for video only when a local video track exists.
            createOffer(peerKey, isVideo, true);

        } else if (RuntimeHelpers.areEqual(action, Action.ABANDON)) {
            Runnable disconnectTimer = entry.disconnectTimer;
            if (disconnectTimer != null) {
                this.mainHandler.removeCallbacks(disconnectTimer);
            }
            Runnable failTimer = entry.failTimer;
            if (failTimer != null) {
                this.mainHandler.removeCallbacks(failTimer);
            }

            entry.disconnectTimer = null;
            entry.failTimer = null;
            // removePeer closes the connection; the controller is told only after the entry is
            // gone from the map.
            removePeer(peerKey);
            this.signaling.onPeerAbandoned(peerKey);
        }
    }

    public final void setRemoteDescription(String peerKey, SessionDescription sdp) {
        ConcurrentHashMap peers = this.peers;
        String normalizedKey = StringsKt.trim(peerKey).toString().toLowerCase(Locale.ROOT);
        RuntimeHelpers.checkNotNullExpressionValue(normalizedKey, "toLowerCase(...)");

        // An unknown key leaves the description unapplied; the result goes to a shared observer,
        // so success or failure isn't passed back to the caller.
        PeerEntry entry = (PeerEntry) peers.get(normalizedKey);
        if (entry != null) {
            PeerConnection pc = entry.connection;
            if (pc != null) {
                pc.setRemoteDescription(SilentSdpObserver.INSTANCE, sdp);
            }
        }
    }

    public final void removePeer(String peerKey) {
        RuntimeHelpers.checkNotNullParameter(peerKey, "peerKey");
        String normalizedKey = StringsKt.trim(peerKey).toString().toLowerCase(Locale.ROOT);
        RuntimeHelpers.checkNotNullExpressionValue(normalizedKey, "toLowerCase(...)");

        // ConcurrentHashMap.remove hands the entry to only one caller, so two racing removals
        // close and dispose a connection once.
        PeerEntry entry = (PeerEntry) this.peers.remove(normalizedKey);
        if (entry != null) {
            Runnable disconnectTimer = entry.disconnectTimer;
            if (disconnectTimer != null) {
                this.mainHandler.removeCallbacks(disconnectTimer);
            }
            Runnable failTimer = entry.failTimer;
            if (failTimer != null) {
                this.mainHandler.removeCallbacks(failTimer);
            }

            // Timers are removed before closing, so no pending timeout stays queued for a removed
            // peer. Dispose then frees the connection's native resources.
            entry.connection.close();
            entry.connection.dispose();
        }
    }
}
