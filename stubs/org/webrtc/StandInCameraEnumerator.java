// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** The one camera list both enumerators share: a front camera and a back camera. */
abstract class StandInCameraEnumerator implements CameraEnumerator {
    static final String FRONT = "front camera";
    static final String BACK = "back camera";

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** Returns null for a name this enumerator does not list. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new StandInCameraCapturer(this, deviceName);
    }
}
