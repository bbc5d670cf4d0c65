// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** Receives the results of creating and setting session descriptions. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
