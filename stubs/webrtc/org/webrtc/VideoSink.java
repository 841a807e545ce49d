// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** Where a video track's frames go; the stand-in makes no frames, so it has nothing to call. */
public interface VideoSink {
}
