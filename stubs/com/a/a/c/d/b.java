// Stand-in for the socket.io client library, written for this project's tests.
// Role: the connect callback. Gets (null, client) on success, (exception, null) on failure.
package com.a.a.c.d;

public interface b {
    void a(Exception e, e socket);
}
