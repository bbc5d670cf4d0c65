// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import android.content.Context;

/** Enumerates cameras through the camera2 API. */
public final class Camera2Enumerator extends StandInCameraEnumerator {
    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    /** The stand-in's cameras are always reachable this way. */
    public static boolean isSupported(Context context) {
        return true;
    }
}
