// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** An audio track, local or received. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
