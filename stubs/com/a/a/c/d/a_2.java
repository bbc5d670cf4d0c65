// Stand-in for the socket.io client library, written for this project's tests.
// Role: an acknowledge callback; receives the acknowledgement's arguments.
package com.a.a.c.d;

import org.json.JSONArray;

public interface a_2 {
    void a(JSONArray data);
}
