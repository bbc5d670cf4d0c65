package com.milatro.call;

/**
 * A session description as it travels in a CALL_SDP_CANDIDATE packet. type is one of the Type
 * values.
 */
public final class SdpMessage {
    public final int type;
    public final String sdp;

    public SdpMessage(int type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }

    public static final class Type {
        public static final int OFFER = 0;
        public static final int PRANSWER = 1;
        public static final int ANSWER = 2;
    }
}
