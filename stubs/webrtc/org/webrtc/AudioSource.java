// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** The microphone source. */
public class AudioSource extends MediaSource {
}
