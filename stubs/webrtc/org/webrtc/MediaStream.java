// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** A remote stream, named by the msid of the tracks that it groups. */
public class MediaStream {
    public final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
