// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import android.content.Context;

/** A camera capturer that captures nothing but knows which camera it is on. */
final class StandInCameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private boolean capturing;

    StandInCameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
            CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the first listed camera that faces the other way. */
    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        boolean frontNow;
        synchronized (this) {
            boolean front = enumerator.isFrontFacing(deviceName);
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name) != front) {
                    deviceName = name;
                    break;
                }
            }
            frontNow = enumerator.isFrontFacing(deviceName);
        }
        // Reports at once on the caller's thread and never through onCameraSwitchError, unlike the
        // WebRTC camera capturers, which switch on their camera thread and report later.
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(frontNow);
        }
    }
}
