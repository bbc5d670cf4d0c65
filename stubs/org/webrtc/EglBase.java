// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** An EGL setup whose context renderers and codecs share. The stand-in holds no GL state. */
public final class EglBase {

    /** The shareable context handle. */
    public static final class Context {
        Context() {
        }
    }

    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Nothing to free in the stand-in. */
    public void release() {
    }
}
