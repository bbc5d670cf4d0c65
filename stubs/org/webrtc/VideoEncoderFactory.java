// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Supplies video encoders to a PeerConnectionFactory. */
public interface VideoEncoderFactory {
}
