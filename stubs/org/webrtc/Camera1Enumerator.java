// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Enumerates cameras through the old camera API. */
public final class Camera1Enumerator extends StandInCameraEnumerator {
    final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }
}
