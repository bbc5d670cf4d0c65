// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Receives the report asked for with PeerConnection.getStats. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
