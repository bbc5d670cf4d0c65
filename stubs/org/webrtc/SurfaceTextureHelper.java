// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** The texture a capturer draws camera frames into. The stand-in starts no thread. */
public final class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /** Releases the texture and its thread; the stand-in has neither. */
    public void dispose() {
    }
}
