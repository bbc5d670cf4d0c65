// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** The microphone source audio tracks are made from. It records nothing. */
public final class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /** Nothing to free in the stand-in. */
    public void dispose() {
    }
}
