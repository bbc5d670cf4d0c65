// Stand-in for the socket.io client library, written for this project's tests.
// Role: the connect-callback wrapper. Reports the connected client, or the failure, to the
// connect callback and completes the future.
package com.a.a.c.d;

import com.a.a.b.i;

public class e$1 {

    final h request;
    final b connectCallback;
    final i<e> future;
    final f connection;

    public e$1(h request, b connectCallback, i<e> future, f connection) {
        this.request = request;
        this.connectCallback = connectCallback;
        this.future = future;
        this.connection = connection;
    }

    void connected(e client) {
        try {
            connectCallback.a(null, client);
        } finally {
            future.set(client);
        }
    }

    void failed(Exception ex) {
        try {
            connectCallback.a(ex, null);
        } finally {
            future.fail(ex);
        }
    }
}
