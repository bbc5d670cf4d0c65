// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** A data channel. The stand-in never opens one. */
public final class DataChannel {
    DataChannel() {
    }
}
