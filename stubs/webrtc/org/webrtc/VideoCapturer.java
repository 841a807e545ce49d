// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** A source of video frames. */
public interface VideoCapturer {
    void stopCapture() throws InterruptedException;

    void dispose();
}
