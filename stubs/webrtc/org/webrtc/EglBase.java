// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

/** The EGL context shared by renderers and codecs; here only its lifetime is kept. */
public class EglBase {
    /** An EGL context handle. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        released = true;
    }
}
