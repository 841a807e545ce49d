// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** A local audio track. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
