// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that video frames would be drawn on once init() gives it the EGL context. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        eglContext = sharedContext;
    }

    public void release() {
        eglContext = null;
    }
}
