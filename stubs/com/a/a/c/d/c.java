// Stand-in for the socket.io client library, written for this project's tests.
// Role: an event callback; receives the event's arguments.
package com.a.a.c.d;

import org.json.JSONArray;

public interface c {
    void a(JSONArray data);
}
