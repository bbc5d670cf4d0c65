// Stand-in for the socket.io client library, written for this project's tests.
// Role: a connection. Opens one TLS socket to the request's host and port on a background
// daemon thread, connects its clients, then reads newline-separated JSON frames and
// dispatches them on that same thread.
package com.a.a.c.d;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f {

    /** The clients on this connection. */
    public final List<e> d = new CopyOnWriteArrayList<>();

    final com.a.a.c.a_2 client;
    final h request;
    private final AtomicInteger ids = new AtomicInteger();
    private SSLSocket socket;
    private Writer writer;
    private boolean closed;

    public f(com.a.a.c.a_2 client, h request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Opens the connection on a background daemon thread. The future is completed by the
     * clients' connect-callback wrappers.
     */
    public void a(com.a.a.b.i<?> future) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "socket-reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void runConnection() {
        BufferedReader reader;
        try {
            // Talks newline-separated JSON over a plain TLS socket, whereas socket.io clients
            // speak the Engine.IO protocol over HTTP long-polling or WebSocket, so no handshake or
            // packet encoding of the real protocol happens here.
            SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(request.host, request.port);
            try {
                s.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(request.host, s.getSession())) {
                    throw new IOException("Host name verification failed for " + request.host);
                }
                reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    if (closed) {
                        s.close();
                        return;
                    }
                    socket = s;
                    writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                }
            } catch (IOException | RuntimeException ex) {
                s.close();
                throw ex;
            }
        } catch (Exception ex) {
            for (e c : d) {
                c.callback.failed(ex);
            }
            return;
        }

        try {
            for (e c : d) {
                c.callback.connected(c);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException ex) {
            // Socket closed or broken: the connection ends.
        } finally {
            close();
        }
    }

    private void dispatch(String line) {
        if (line.trim().isEmpty()) {
            return;
        }
        JSONObject frame;
        try {
            frame = new JSONObject(line);
        } catch (JSONException ex) {
            return;
        }
        JSONArray args = frame.optJSONArray("args");
        if (args == null) {
            args = new JSONArray();
        }
        if (frame.has("ack")) {
            int id = frame.optInt("ack", -1);
            for (e c : d) {
                c.onAck(id, args);
            }
        } else if (frame.has("event")) {
            String event = frame.optString("event");
            for (e c : d) {
                c.onEvent(event, args);
            }
            // Every incoming event with an id is acknowledged at once with empty arguments,
            // whatever the listeners do; in socket.io the receiving side's handler sends the
            // acknowledgement, with arguments of its own choosing.
            if (frame.has("id")) {
                try {
                    JSONObject ack = new JSONObject();
                    ack.put("ack", frame.get("id"));
                    ack.put("args", new JSONArray());
                    write(ack.toString());
                } catch (JSONException ex) {
                    // Not sent.
                }
            }
        }
    }

    int nextId() {
        return ids.incrementAndGet();
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /** Writes one line. Dropped if not open; a failed write closes the connection. */
    synchronized void write(String line) {
        if (closed || writer == null) {
            return;
        }
        try {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        } catch (IOException ex) {
            close();
        }
    }

    synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // Already closed.
            }
        }
    }
}
