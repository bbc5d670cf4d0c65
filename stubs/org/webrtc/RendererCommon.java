// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Types shared by video renderers. */
public final class RendererCommon {

    private RendererCommon() {
    }

    /** Renderer callbacks. The stand-in draws no frames, so there is nothing to report. */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
