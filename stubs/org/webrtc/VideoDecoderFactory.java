// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Supplies video decoders to a PeerConnectionFactory. */
public interface VideoDecoderFactory {
}
