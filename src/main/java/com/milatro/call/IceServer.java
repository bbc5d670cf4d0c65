package com.milatro.call;

/**
 * A STUN or TURN server given by the Milatro server for a call.
 */
public final class IceServer {
    public final String url;
    public final String username;
    public final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
