package com.milatro.call;

/**
 * An ICE candidate as it travels in a CALL_SDP_CANDIDATE packet.
 */
public final class IceCandidateMessage {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateMessage(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
