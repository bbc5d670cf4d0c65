// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Something a video track can draw to. The stand-in carries no frames. */
public interface VideoSink {
}
