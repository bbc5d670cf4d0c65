// Stand-in for the socket.io client library, written for this project's tests.
// Role: the shared client. It holds no state; connections take it as their owner.
package com.a.a.c;

public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    /** Returns the one shared instance. */
    public static a_2 a() {
        return INSTANCE;
    }
}
