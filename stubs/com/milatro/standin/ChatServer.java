package com.milatro.standin;

import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.socket.PacketHandler;
import com.milatro.socket.SocketThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Milatro chat server, for this project's tests and example; not the real
 * service. It listens with TLS on 127.0.0.1 port 9879 with the self-signed certificate for
 * localhost kept beside this file (localhost.p12; truststore.p12 holds the certificate for the
 * clients), speaks the frame format of Packet and SocketThread, checks HS256 access tokens against
 * its own table of API keys, secrets and projects, and pings its clients. ChatService keeps and
 * routes the chat, custom messages and chat requests; CallService routes calls; PushService keeps
 * push tokens; FileServer takes uploads and serves downloads over HTTPS on port 9880; RoomServer
 * is the video-conference room server the room tokens point to, on port 9443.
 */
public final class ChatServer {
    public static final int PORT = 9879;
    static final String KEY_STORE = "stubs/com/milatro/standin/localhost.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    /** API key to {secret, project id}. */
    private final Map<String, String[]> apiKeys = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> projects = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connectionIds = new AtomicInteger();
    /** Every packet received, in the order it arrived. */
    public final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    final ChatService chat = new ChatService(this);
    private final PushService push = new PushService();
    private final CallService calls = new CallService(this);
    private final FileServer files = new FileServer(this);
    final RoomServer rooms = new RoomServer();
    private ServerSocket serverSocket;
    private ScheduledExecutorService pinger;

    /** One connected socket, and the identity its token gave it. */
    final class Client extends PacketHandler {
        final Socket socket;
        final OutputStream out;
        volatile String userId;
        volatile int projectId;
        volatile int connectionId;
        volatile String deviceId;
        /** Users whose profile this client was sent. */
        final Set<String> met = new HashSet<>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void read() {
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            byte[] data = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(data)) > 0) {
                    buffer.put(data, 0, n);
                    buffer.flip();
                    parsePackets(null, buffer);
                    buffer.compact();
                }
            } catch (IOException e) {
                // the client went away
            }
            close();
        }

        synchronized void send(Packet packet) {
            byte[] raw = packet.json == null ? new byte[0] : packet.json.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(raw.length + 8);
            frame.put(Packet.header).putInt(raw.length).putShort(packet.service).put(raw);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        protected void handlePacket(Packet packet, SocketThread connection) {
            packet.parseJson();
            received.add(packet);
            MessageType type = MessageType.fromCode(packet.service);
            if (type == MessageType.AUTHEN) {
                authenticate(this, packet);
            } else if (type != null && userId != null && packet.json != null) {
                synchronized (ChatServer.this) {
                    try {
                        if (type == MessageType.PUSH_DEVICE_TOKEN_REGISTER || type == MessageType.PUSH_DEVICE_TOKEN_UNREGISTER) {
                            push.handle(this, type, packet);
                        } else if (type.name().startsWith("CALL_") || type == MessageType.TRANSFER_CALL) {
                            calls.handle(this, type, packet);
                        } else {
                            chat.handle(this, type, packet);
                        }
                    } catch (JSONException e) {
                        // a request the stand-in can't read gets no answer
                    }
                }
            }
        }

        @Override
        protected void onConnected() {
        }

        @Override
        protected void onDisconnected(SocketThread connection) {
        }
    }

    public void addProject(int projectId) {
        projects.put(projectId, true);
    }

    /** Sets the name and avatar that the server gives for the user. */
    public synchronized void addUser(String userId, String displayName, String avatarUrl) {
        chat.users.put(userId, new String[]{displayName, avatarUrl});
    }

    /** Lets the project take push tokens for the app package. */
    public synchronized void addPushPackage(int projectId, String packageName) {
        push.addPackage(projectId, packageName);
    }

    /** The user's registered push tokens, as "package/deviceId/token". */
    public synchronized List<String> pushTokens(String userId) {
        return push.tokensOf(userId);
    }

    /**
     * Routes the customer's conversation to the agent, as the real service's routing would: the
     * agent's clients get a chat request for it.
     */
    public synchronized void routeToAgent(String convId, String agentId) throws JSONException {
        chat.routeToAgent(convId, agentId);
    }

    /** Rings the user with a call from a phone number; the stand-in plays the phone's side. */
    public synchronized void callFromPhone(String phoneNumber, String userId) throws JSONException {
        calls.callFromPhone(phoneNumber, userId);
    }

    List<Client> clientsOf(String userId) {
        List<Client> found = new ArrayList<>();
        for (Client client : clients) {
            if (userId.equals(client.userId)) {
                found.add(client);
            }
        }
        return found;
    }

    public void addApiKey(String apiKey, String secret, int projectId) {
        apiKeys.put(apiKey, new String[]{secret, String.valueOf(projectId)});
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        files.start(tls);
        rooms.start(tls);
        serverSocket = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Client client = new Client(serverSocket.accept());
                        clients.add(client);
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                client.read();
                            }
                        }, "chat-server-client");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed by stop
                    }
                }
            }
        }, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
        pinger = Executors.newSingleThreadScheduledExecutor();
        pinger.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ping();
            }
        }, 20, 20, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        pinger.shutdownNow();
        files.stop();
        rooms.stop();
        serverSocket.close();
        for (Client client : clients) {
            client.close();
        }
    }

    /** Sends PING to every authenticated client. */
    public void ping() {
        for (Client client : clients) {
            if (client.userId != null) {
                client.send(new Packet(MessageType.PING));
            }
        }
    }

    /** Closes every connection of the user, as a network failure would. */
    public void dropConnection(String userId) {
        for (Client client : clientsOf(userId)) {
            client.close();
        }
    }

    void authenticate(Client client, Packet packet) {
        JSONObject payload = new JSONObject();
        int r = checkToken(packet.json.optString("accesstoken", ""), payload);
        Packet answer = new Packet(MessageType.AUTHEN);
        answer.putValue("r", r);
        answer.putValue("requestId", packet.json.opt("requestId"));
        if (r == 0) {
            client.deviceId = packet.json.optString("deviceId");
            client.userId = payload.optString("userId");
            synchronized (this) {
                chat.register(client.userId);
            }
            client.projectId = Integer.parseInt(apiKeys.get(payload.optString("iss"))[1]);
            client.connectionId = connectionIds.incrementAndGet();
            answer.putValue("userId", client.userId);
            answer.putValue("projectId", client.projectId);
            answer.putValue("connectionId", client.connectionId);
        }
        client.send(answer);
    }

    /**
     * Returns the AuthHandler result code of the token, and fills payload with its claims: 0 good,
     * 1 missing, 2 not decodable, 3 not three parts, 4 not HS256, 5 unknown API key (iss),
     * 6 expired (exp, in seconds), 7 no userId, iss or exp, 8 unknown project, 10 bad signature.
     */
    int checkToken(String token, JSONObject payload) {
        if (token.length() == 0) {
            return 1;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return 3;
        }
        JSONObject header;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = claims.keys(); keys.hasNext(); ) {
                String key = keys.next();
                payload.put(key, claims.get(key));
            }
        } catch (Exception e) {
            return 2;
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return 4;
        }
        if (payload.isNull("userId") || payload.isNull("iss") || payload.isNull("exp")) {
            return 7;
        }
        String[] key = apiKeys.get(payload.optString("iss"));
        if (key == null) {
            return 5;
        }
        if (!projects.containsKey(Integer.parseInt(key[1]))) {
            return 8;
        }
        byte[] expected = hmac(key[0], parts[0] + "." + parts[1]);
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return 10;
        }
        if (!MessageDigest.isEqual(expected, signature)) {
            return 10;
        }
        if (payload.optLong("exp") * 1000 < System.currentTimeMillis()) {
            return 6;
        }
        return 0;
    }

    static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs an HS256 access token with the given header and claims. */
    public static String sign(JSONObject header, JSONObject claims, String secret) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String body = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + encoder.encodeToString(hmac(secret, body));
    }

    /** An access token for the user, signed with the API key's secret, valid for an hour. */
    public static String token(String apiKey, String secret, String userId) {
        try {
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            JSONObject claims = new JSONObject().put("iss", apiKey).put("userId", userId)
                    .put("exp", System.currentTimeMillis() / 1000 + 3600);
            return sign(header, claims, secret);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
