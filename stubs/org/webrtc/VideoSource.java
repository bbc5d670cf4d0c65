// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** The source video tracks are made from. It only notes whether a capturer is feeding it. */
public final class VideoSource {
    final boolean isScreencast;
    volatile boolean capturing;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Nothing to free in the stand-in. */
    public void dispose() {
    }
}
