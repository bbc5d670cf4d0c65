// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** What a capturer tells the video source it feeds. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
