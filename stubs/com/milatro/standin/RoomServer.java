package com.milatro.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the video-conference room server, for this project's tests: TLS on 127.0.0.1 port
 * 9443, newline-separated JSON events and acknowledgements (the transport of the socket.io
 * stand-in in stubs/com/a/a). It keeps rooms, their clients and streams. "token" takes a token
 * the chat server stand-in issued, once, and answers with the room's ICE servers and streams;
 * "publish" answers with a stream id, and the publisher's offer gets an answer and "ready";
 * "subscribe" likewise, its answer carrying the published tracks; "unpublish" and "unsubscribe"
 * drop them. The room's other clients hear of added and removed streams.
 */
final class RoomServer {
    public static final int PORT = 9443;

    /** Token id to {roomId, userId}, until the token is used. */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<Integer, Room> rooms = new HashMap<>();
    private ServerSocket serverSocket;
    private int streamIds;

    static final class Room {
        final List<Client> clients = new ArrayList<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();
    }

    static final class Stream {
        String id;
        Client owner;
        JSONObject descriptor;
        String offer;
    }

    final class Client {
        final Socket socket;
        final OutputStream out;
        Room room;
        String userId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(JSONObject frame) {
            try {
                out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close(this);
            }
        }

        void emit(String event, Object data) {
            try {
                write(new JSONObject().put("event", event).put("args", new JSONArray().put(data)));
            } catch (JSONException e) {
                // not sent
            }
        }
    }

    /** Issues a token for the user to enter the room: Base64 of the room server's address and id. */
    synchronized String issueToken(int roomId, String userId) {
        rooms.computeIfAbsent(roomId, id -> new Room());
        String tokenId = UUID.randomUUID().toString();
        tokens.put(tokenId, new String[]{String.valueOf(roomId), userId});
        String token = "{\"host\":\"localhost:" + PORT + "\",\"secure\":true,\"tokenId\":\"" + tokenId + "\"}";
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    void start(SSLContext tls) throws IOException {
        serverSocket = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client client = new Client(serverSocket.accept());
                    Thread reader = new Thread(() -> read(client), "room-server-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        }, "room-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() throws IOException {
        serverSocket.close();
        List<Client> all = new ArrayList<>();
        synchronized (this) {
            for (Room room : rooms.values()) {
                all.addAll(room.clients);
            }
        }
        for (Client client : all) {
            close(client);
        }
    }

    private void read(Client client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    JSONObject frame = new JSONObject(line);
                    JSONArray args = frame.optJSONArray("args");
                    JSONArray answer;
                    synchronized (this) {
                        answer = handle(client, frame.optString("event"), args == null ? new JSONArray() : args);
                    }
                    if (frame.has("id")) {
                        client.write(new JSONObject().put("ack", frame.get("id")).put("args", answer));
                    }
                } catch (JSONException e) {
                    // a frame the stand-in can't read is dropped
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        close(client);
    }

    /** Removes the client and its streams, telling the room's other clients. */
    void close(Client client) {
        synchronized (this) {
            if (client.room != null) {
                for (Stream stream : new ArrayList<>(client.room.streams.values())) {
                    if (stream.owner == client) {
                        remove(client.room, stream);
                    }
                }
                client.room.clients.remove(client);
                client.room = null;
            }
        }
        try {
            client.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void remove(Room room, Stream stream) {
        room.streams.remove(stream.id);
        for (Client other : room.clients) {
            if (other != stream.owner) {
                try {
                    other.emit("onRemoveStream", new JSONObject().put("id", stream.id));
                } catch (JSONException e) {
                    // not sent
                }
            }
        }
    }

    JSONArray handle(Client client, String event, JSONArray args) throws JSONException {
        Room room = client.room;
        switch (event) {
            case "token": {
                JSONObject token = args.optJSONObject(0);
                String[] grant = token == null ? null : tokens.remove(token.optString("tokenId"));
                if (grant == null || !rooms.containsKey(Integer.parseInt(grant[0]))) {
                    return new JSONArray().put("error").put("Token is not valid.");
                }
                client.room = rooms.get(Integer.parseInt(grant[0]));
                client.userId = grant[1];
                client.room.clients.add(client);
                JSONArray streams = new JSONArray();
                for (Stream stream : client.room.streams.values()) {
                    streams.put(stream.descriptor);
                }
                JSONObject info = new JSONObject()
                        .put("iceServers", new JSONArray().put(new JSONObject().put("url", "stun:127.0.0.1:3478")))
                        .put("streams", streams);
                return new JSONArray().put("success").put(info);
            }
            case "publish": {
                JSONObject descriptor = args.optJSONObject(0);
                if (room == null || descriptor == null) {
                    return new JSONArray().put(JSONObject.NULL);
                }
                Stream stream = new Stream();
                stream.id = String.valueOf(++streamIds);
                stream.owner = client;
                JSONObject attributes = descriptor.optJSONObject("attributes");
                if (attributes == null) {
                    attributes = new JSONObject();
                }
                if (!attributes.has("userInfo")) {
                    attributes.put("userInfo", new JSONObject().put("userId", client.userId));
                }
                stream.descriptor = new JSONObject().put("id", stream.id)
                        .put("audio", descriptor.optBoolean("audio")).put("video", descriptor.optBoolean("video"))
                        .put("data", descriptor.optBoolean("data")).put("screen", descriptor.optBoolean("screen"))
                        .put("attributes", attributes);
                room.streams.put(stream.id, stream);
                return new JSONArray().put(stream.id);
            }
            case "subscribe": {
                JSONObject request = args.optJSONObject(0);
                boolean found = room != null && request != null && room.streams.containsKey(request.optString("streamId"));
                return new JSONArray().put(found);
            }
            case "signaling_message": {
                JSONObject signal = args.optJSONObject(0);
                JSONObject msg = signal == null ? null : signal.optJSONObject("msg");
                Stream stream = room == null || signal == null ? null : room.streams.get(signal.optString("streamId"));
                if (stream != null && msg != null && "offer".equals(msg.optString("type"))) {
                    offer(client, room, stream, msg.optString("sdp"));
                }
                return new JSONArray();
            }
            case "unpublish":
            case "unsubscribe": {
                Stream stream = room == null ? null : room.streams.get(args.optString(0));
                boolean owned = stream != null && stream.owner == client;
                if ("unpublish".equals(event) && owned) {
                    remove(room, stream);
                }
                return new JSONArray().put("unpublish".equals(event) ? owned : stream != null && !owned);
            }
            default:
                return new JSONArray();
        }
    }

    /**
     * Answers an offer: the publisher's own offer gets a receive-only answer and the room's other
     * clients hear of the stream; a subscriber's offer gets an answer that sends the publisher's
     * tracks. Both then get "ready".
     */
    void offer(Client client, Room room, Stream stream, String sdp) throws JSONException {
        boolean publisher = stream.owner == client;
        String answer;
        if (publisher) {
            stream.offer = sdp;
            answer = sdp.replaceAll("a=msid:[^\r\n]*\r\n", "").replace("a=sendrecv", "a=recvonly");
        } else if (stream.offer != null) {
            answer = stream.offer.replace("a=sendrecv", "a=sendonly");
        } else {
            return;
        }
        String key = publisher ? "streamId" : "peerId";
        client.emit("signaling_message_erizo", new JSONObject().put(key, stream.id)
                .put("mess", new JSONObject().put("type", "answer").put("sdp", answer)));
        client.emit("signaling_message_erizo", new JSONObject().put(key, stream.id)
                .put("mess", new JSONObject().put("type", "ready")));
        if (publisher) {
            for (Client other : room.clients) {
                if (other != client) {
                    other.emit("onAddStream", stream.descriptor);
                }
            }
        }
    }
}
