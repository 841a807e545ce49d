// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One peer connection. Offers and answers are SDP text built from the tracks added to it and from
 * the remote description; candidates are host candidates on 127.0.0.1, one per media section,
 * gathered after setLocalDescription. ICE servers are kept but never contacted. ICE counts as
 * connected once both descriptions are set and a remote candidate carries the remote ufrag. Each
 * track that a remote description sends (its msid line) gets a receiver, reported by onAddTrack.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final RTCConfiguration configuration;
    private final Observer observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final Map<MediaStreamTrack, List<String>> tracks = new LinkedHashMap<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int version;
    private String ufrag = randomToken(4);
    private String pwd = randomToken(22);
    SessionDescription localDescription;
    SessionDescription remoteDescription;
    IceConnectionState iceState = IceConnectionState.NEW;
    boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        tracks.put(track, new ArrayList<>(streamIds));
    }

    /**
     * Every remote candidate is stored, even before a remote description is set, whereas the
     * library refuses a candidate in that case and returns false.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        remoteCandidates.add(candidate);
        updateIceState();
        return true;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        if ("true".equals(constraints.get("IceRestart"))) {
            ufrag = randomToken(4);
            pwd = randomToken(22);
        }
        StringBuilder sdp = header();
        int mid = 0;
        for (String kind : new String[]{"audio", "video"}) {
            MediaStreamTrack track = track(kind);
            boolean receive = "true".equals(constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
            if (track != null || receive) {
                section(sdp, kind, String.valueOf(mid++), direction(track != null, receive), track);
            }
        }
        // The observer hears the result before createOffer returns, while the library reports it
        // later from its own thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer");
            return;
        }
        StringBuilder sdp = header();
        for (String[] section : sections(remoteDescription.description)) {
            String remoteDirection = section[2];
            boolean remoteSends = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
            boolean remoteReceives = remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly");
            MediaStreamTrack track = track(section[0]);
            boolean send = track != null && remoteReceives;
            section(sdp, section[0], section[1], direction(send, remoteSends), send ? track : null);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Only the v=0 prefix is checked here, while the library parses the whole SDP and fails on
        // malformed text.
        if (closed || description == null || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("invalid local description");
            return;
        }
        localDescription = description;
        // onSetSuccess runs inside this call, while the library reports it asynchronously.
        sdpObserver.onSetSuccess();
        final String localUfrag = attribute(description.description, "ice-ufrag");
        final List<String[]> sections = sections(description.description);
        // Gathering finishes after this call returns, as with the native library.
        handler.post(() -> {
            if (closed) return;
            for (int i = 0; i < sections.size(); i++) {
                String mid = sections.get(i)[1];
                // Each candidate gets a port derived from ufrag and mid on a loopback address, so
                // the same pair always gives the same candidate, where the library gathers the
                // device's real addresses.
                int port = 40000 + Math.floorMod((localUfrag + mid).hashCode(), 20000);
                observer.onIceCandidate(new IceCandidate(mid, i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host ufrag " + localUfrag));
            }
        });
        updateIceState();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (closed || description == null || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("invalid remote description");
            return;
        }
        remoteDescription = description;
        for (String[] section : sections(description.description)) {
            boolean sends = section[2].equals("sendrecv") || section[2].equals("sendonly");
            if (section[3] == null || !sends || receivers.containsKey(section[1])) continue;
            String[] msid = section[3].split(" ");
            MediaStreamTrack track = section[0].equals("video") ? new VideoTrack(msid[1]) : new AudioTrack(msid[1]);
            RtpReceiver receiver = new RtpReceiver(track);
            receivers.put(section[1], receiver);
            observer.onAddTrack(receiver, new MediaStream[]{new MediaStream(msid[0])});
        }
        sdpObserver.onSetSuccess();
        updateIceState();
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers.values());
    }

    public void close() {
        closed = true;
        receivers.clear();
        iceState = IceConnectionState.CLOSED;
        tracks.clear();
        remoteCandidates.clear();
    }

    /** Frees the connection, closing it first where it is still open. */
    public void dispose() {
        close();
    }

    private void updateIceState() {
        if (closed || localDescription == null || remoteDescription == null) return;
        String remoteUfrag = attribute(remoteDescription.description, "ice-ufrag");
        boolean reachable = false;
        for (IceCandidate candidate : remoteCandidates) {
            reachable |= candidate.sdp.endsWith(" ufrag " + remoteUfrag);
        }
        // Connection is declared as soon as one candidate names the remote ufrag, with no
        // connectivity checks, and COMPLETED, FAILED and DISCONNECTED are never reached, unlike
        // the library.
        if (reachable && iceState != IceConnectionState.CONNECTED) {
            changeIceState(IceConnectionState.CHECKING);
            changeIceState(IceConnectionState.CONNECTED);
        } else if (!reachable && iceState == IceConnectionState.NEW) {
            changeIceState(IceConnectionState.CHECKING);
        }
    }

    private void changeIceState(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, String mid, String direction, MediaStreamTrack track) {
        // Only opus and VP8 are offered and no DTLS fingerprint is written, whereas the library
        // lists many codecs and a fingerprint.
        sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=").append(direction).append("\r\n")
                .append(kind.equals("audio") ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        if (track != null) {
            for (String streamId : tracks.get(track)) {
                sdp.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
            }
        }
    }

    private MediaStreamTrack track(String kind) {
        for (MediaStreamTrack track : tracks.keySet()) {
            if (track.kind().equals(kind) && !track.disposed) return track;
        }
        return null;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /** Each media section as {kind, mid, direction, msid or null}. */
    static List<String[]> sections(String sdp) {
        List<String[]> result = new ArrayList<>();
        String[] current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new String[]{line.substring(2, line.indexOf(' ')), String.valueOf(result.size()), "sendrecv", null};
                result.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring(6);
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current[2] = line.substring(2);
            } else if (current != null && line.startsWith("a=msid:")) {
                current[3] = line.substring(7);
            }
        }
        return result;
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3);
        }
        return "";
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }
}
