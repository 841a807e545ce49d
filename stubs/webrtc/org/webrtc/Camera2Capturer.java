// Stand-in for the native WebRTC library (org.webrtc), which cannot load here: only the members the app calls.
package org.webrtc;

import android.content.Context;

/** Captures from one camera: it reports start and stop to its observer; no frames are produced here. */
public class Camera2Capturer implements CameraVideoCapturer {
    final String cameraName;
    CapturerObserver observer;
    SurfaceTextureHelper surfaceTextureHelper;
    int width;
    int height;
    int framerate;
    boolean capturing;

    Camera2Capturer(Context context, String cameraName) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("startCapture before initialize");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing && observer != null) observer.onCapturerStopped();
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
        stopCapture();
        observer = null;
    }
}
