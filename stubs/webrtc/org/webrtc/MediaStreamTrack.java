// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** A local track; its id and kind go into the SDP of the connections it is added to. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public void dispose() {
        disposed = true;
    }
}
