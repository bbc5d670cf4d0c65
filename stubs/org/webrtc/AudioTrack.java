// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** An audio track, local or remote. It carries no sound. */
public final class AudioTrack {
    final String id;
    volatile boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
