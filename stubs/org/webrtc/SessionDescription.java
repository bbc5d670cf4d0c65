// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

/** An offer, provisional answer or answer, as SDP text. */
public final class SessionDescription {

    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
