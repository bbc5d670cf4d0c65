// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** A receiver of a remote track. The stand-in never reports one. */
public final class RtpReceiver {
    RtpReceiver() {
    }
}
