// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** A source of local media. */
public class MediaSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
