/*
 * Handles the result of a createOffer call: it moves onto the client executor, may rewrite the
 * direction attributes in the description text, then stores the result as the session's local
 * description and applies it through a SetSdpObserver. A creation failure is reported to the call
 * listener with code -1 on the same executor. The two set callbacks are left empty.
 */
package com.milatro.call;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SdpCreateObserver implements SdpObserver {

    private boolean caller;
    private MilatroCall call;
    // 0: unchanged, 1: force sendonly, 2: force sendrecv
    private int sdpMode;

    public SdpCreateObserver(boolean caller, MilatroCall call) {
        this(caller, call, 0);
    }

    public SdpCreateObserver(boolean caller, MilatroCall call, int sdpMode) {
        this.caller = caller;
        this.call = call;
        this.sdpMode = sdpMode;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        this.call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                WebRtcSession mediaSession = call.mediaSession;
                final SessionDescription sdp;
                // Mode 1 turns sendrecv into sendonly, as for a hold offer; mode 2 turns sendonly
                // and inactive back into sendrecv. String.replace changes every occurrence, so an
                // audio and a video line that both carry a=sendrecv both become a=sendonly.
                if (sdpMode == 1) {
                    final String desc = sessionDescription.description.replace("a=sendrecv", "a=sendonly");
                    sdp = new SessionDescription(sessionDescription.type, desc);
                } else if (sdpMode == 2) {
                    final String desc = sessionDescription.description
                            .replace("a=sendonly", "a=sendrecv")
                            .replace("a=inactive", "a=sendrecv");
                    sdp = new SessionDescription(sessionDescription.type, desc);
                } else {
                    sdp = sessionDescription;
                }
                // With no media session on the call, the description is dropped and nothing is
                // applied.
                if (mediaSession != null) {
                    // The stored description is the rewritten one, so it matches what the peer
                    // connection is given.
                    mediaSession.localDescription = sdp;
                    // The first argument true marks this as a local description; the caller flag
                    // is passed through from the constructor.
                    final SetSdpObserver observer = new SetSdpObserver(true, caller, call);
                    mediaSession.peerConnection.setLocalDescription(observer, sdp);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {

    }

    /**
     * The call cannot go on without a description, so its listener is told.
     */
    @Override
    public void onCreateFailure(final String s) {
        this.call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    listener.onError(call, -1, s);
                }
            }
        });
    }

    @Override
    public void onSetFailure(String s) {
    }
}
