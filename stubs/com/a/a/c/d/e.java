// Stand-in for the socket.io client library, written for this project's tests.
// Role: a client (a socket) on a connection. Emits events, keeps acknowledge callbacks by id
// and dispatches incoming events to the callbacks registered for their name.
// (No anonymous classes here: their class files would be named e$1 and clash with e$1.java.)
package com.a.a.c.d;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class e {

    final f connection;
    final String namespace;
    final e$1 callback;
    private final Map<Integer, a_2> acks = new ConcurrentHashMap<>();
    private final Map<String, List<c>> listeners = new ConcurrentHashMap<>();

    public e(f connection, String namespace, e$1 callback) {
        this.connection = connection;
        this.namespace = namespace;
        this.callback = callback;
    }

    /** Emits an event. With an ack callback, the event carries an id. Dropped once closed. */
    public void a(String event, JSONArray args, a_2 ack) {
        if (connection.isClosed()) {
            return;
        }
        JSONObject frame = new JSONObject();
        try {
            frame.put("event", event);
            frame.put("args", args != null ? args : new JSONArray());
            if (ack != null) {
                int id = connection.nextId();
                acks.put(id, ack);
                frame.put("id", id);
            }
        } catch (JSONException ex) {
            return;
        }
        connection.write(frame.toString());
    }

    /** Registers a callback for an event name. */
    public void a(String event, c callback) {
        synchronized (listeners) {
            List<c> list = listeners.get(event);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(event, list);
            }
            list.add(callback);
        }
    }

    /** Disconnects: closes the socket. Later emits are dropped. */
    public void a() {
        connection.close();
    }

    void onEvent(String event, JSONArray args) {
        List<c> list = listeners.get(event);
        if (list == null) {
            return;
        }
        for (c listener : list) {
            listener.a(args);
        }
    }

    void onAck(int id, JSONArray args) {
        a_2 ack = acks.remove(id);
        if (ack != null) {
            ack.a(args);
        }
    }
}
