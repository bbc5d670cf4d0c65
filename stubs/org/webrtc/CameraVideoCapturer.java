// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** A capturer that reads from a camera and can switch to the other one. */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events. The stand-in has none to report. */
    interface CameraEventsHandler {
    }

    /** Told when a camera switch has finished. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void switchCamera(CameraSwitchHandler switchHandler);
}
