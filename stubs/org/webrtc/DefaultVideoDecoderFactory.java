// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** The default decoder factory; it only keeps its EGL context. */
public final class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
