// Stand-in for the socket.io client library, written for this project's tests.
// Role: a request for a URL, such as "https://localhost:9443". The port defaults to 443.
package com.a.a.c.d;

import java.net.URI;

public class h {

    final String url;
    final String host;
    final int port;

    public h(String url) {
        this.url = url;
        String full = url.contains("://") ? url : "https://" + url;
        URI uri = URI.create(full);
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("No host in URL: " + url);
        }
        this.host = uri.getHost();
        this.port = uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
