// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import android.content.Context;

/** Something that produces video for a VideoSource. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
