/*
 * Pairs a signal type with its data, such as JSON holding SDP text.
 */
package com.milatro.call;

public final class SignalMessage {
    public String data;
    public String type;

    public SignalMessage(String type, String data) {
        this.data = data;
        this.type = type;
    }
}
