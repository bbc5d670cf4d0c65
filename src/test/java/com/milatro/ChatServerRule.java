package com.milatro;

import com.milatro.standin.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The chat server stand-in with three known users, and clients connected to it.
 */
public final class ChatServerRule {
    private static final List<MilatroClient> connected = new ArrayList<>();

    public static ChatServer start() throws Exception {
        ChatServer server = new ChatServer();
        server.addProject(1);
        server.addApiKey("key1", "secret1", 1);
        server.addUser("alice", "Alice", "https://img.example/alice.png");
        server.addUser("bob", "Bob", "https://img.example/bob.png");
        server.addUser("carol", "Carol", "https://img.example/carol.png");
        server.start();
        return server;
    }

    /** A client of the user, connected to the stand-in, with its change events recorded. */
    public static MilatroClient connect(String userId, Changes changes) throws Exception {
        return connect(userId, changes, new ConnectionEvents());
    }

    /** A client of the user, connected to the stand-in, with its events recorded. */
    public static MilatroClient connect(String userId, Changes changes, ConnectionEvents events) throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.serverHost = "localhost";
        client.uploadUrl = "https://localhost:9880/v1/file/upload?uploadType=multipart";
        client.setConnectionListener(events);
        client.setChangeEventListenter(changes);
        client.connect(ChatServer.token("key1", "secret1", userId));
        events.await("connected:false");
        connected.add(client);
        return client;
    }

    /** Disconnects every client connected here, so none reconnects to a later test's server. */
    public static void disconnectAll() {
        for (MilatroClient client : connected) {
            client.disconnect();
        }
        connected.clear();
    }
}
