/*
 * Drives a fresh MilatroClient in each test against the shared ChatServer and checks both ends:
 * the words the client's listener reports and the packets that arrive in the server's received
 * queue. The tests cover authentication and pings, packets held until after AUTHEN, each token
 * error code, connecting again after disconnect, and reconnecting after a dropped socket.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.standin.ChatServer;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionTest extends StandInTest {
    @BeforeClass
    public static void addKeyOfAMissingProject() {
        // The key9 key belongs to project 9, but ChatServerRule.start adds only project 1, so a
        // token made with it is expected to fail with code 8.
        server.addApiKey("key9", "secret9", 9);
    }

    /**
     * Used for requests whose answer no test checks; only the packet they send matters.
     */
    static final CallbackListener<List<Conversation>> IGNORE = new CallbackListener<List<Conversation>>() {
        @Override
        public void onSuccess(List<Conversation> data) {
        }

        @Override
        public void onError(MilatroError error) {
        }
    };

    MilatroClient client;
    ConnectionEvents events;

    @Before
    public void newClient() {
        // Leftover packets from earlier tests are cleared, so the order checks that poll the queue
        // start at this test's own AUTHEN.
        server.received.clear();
        client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.serverHost = "localhost";
        events = new ConnectionEvents();
        client.setConnectionListener(events);
    }

    /** Waits for the next packet of the type that the server receives, skipping others. */
    static Packet awaitPacket(MessageType type) throws InterruptedException {
        Packet packet;
        // Each poll waits up to ten seconds for one packet. Packets of other types are taken off
        // the queue and lost, so a later poll cannot see them. Ten seconds with no packet ends the
        // loop and fails the test.
        while ((packet = server.received.poll(10, TimeUnit.SECONDS)) != null) {
            if (packet.service == type.code) {
                return packet;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void connectAuthenticatesStoresTheUserAndAnswersPings() throws Exception {
        client.connect(ChatServer.token("key1", "secret1", "alice"));
        events.await("connected:false");
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(1, client.getProjectId());
        assertNotNull(ChatDatabase.getInstance(client.context).getUser("alice"));

        // Removes the AUTHEN and other connect traffic, so awaitPacket(PING) matches only the
        // client's answer to server.ping().
        server.received.clear();
        server.ping();
        awaitPacket(MessageType.PING);
        client.disconnect();
    }

    @Test
    public void packetsWaitForAuthentication() throws Exception {
        // Requested before connect, while there is no socket; the two polls below expect this load
        // packet to reach the server only after AUTHEN.
        client.getLastConversations(5, IGNORE);
        client.connect(ChatServer.token("key1", "secret1", "bob"));
        assertEquals(MessageType.AUTHEN.code, server.received.poll(10, TimeUnit.SECONDS).service);
        assertEquals(MessageType.CHAT_CONVERSATION_LOAD.code, server.received.poll(10, TimeUnit.SECONDS).service);
        client.disconnect();
    }

    @Test
    public void badTokensAreRefusedWithTheirCodes() throws Exception {
        // Unix seconds for the exp claims: now + 3600 stays valid for an hour, and now - 10 is
        // already expired.
        long now = System.currentTimeMillis() / 1000;
        JSONObject hs256 = new JSONObject().put("alg", "HS256").put("typ", "JWT");
        JSONObject claims = new JSONObject().put("iss", "key1").put("userId", "carol").put("exp", now + 3600);
        List<String[]> cases = new ArrayList<>();
        // Each case pairs a token with the expected "code:message" word. Apart from the null
        // token, each differs from a valid token in one part only; e.g. the expired case copies
        // the claims and changes only exp.
        cases.add(new String[]{null, "1:Access token is missing."});
        cases.add(new String[]{"e30.!!!.e30", "2:Access token can not be decoded."});
        cases.add(new String[]{"no-dots-here", "3:Access token format is invalid."});
        cases.add(new String[]{ChatServer.sign(new JSONObject().put("alg", "HS512"), claims, "secret1"),
                "4:HS256 must be used to generate the access token."});
        cases.add(new String[]{ChatServer.token("nokey", "secret1", "carol"), "5:API key is not found."});
        cases.add(new String[]{ChatServer.sign(hs256, new JSONObject(claims.toString()).put("exp", now - 10), "secret1"),
                "6:Access token is expired or invalid."});
        cases.add(new String[]{ChatServer.sign(hs256, new JSONObject(claims.toString()).put("userId", JSONObject.NULL), "secret1"),
                "7:Access token payload is incorrect."});
        cases.add(new String[]{ChatServer.token("key9", "secret9", "carol"), "8:Project is not found."});
        cases.add(new String[]{ChatServer.token("key1", "wrong", "carol"), "10:Invalid signature."});

        for (String[] c : cases) {
            client.connect(c[0]);
            events.await("error:" + c[1]);
            // the socket is closed with reconnect switched off
            events.await("disconnected:false");
            assertFalse(client.isConnected());
        }
        // At least one refusal made the client ask for a new token, and no case ever counted as a
        // reconnect.
        assertTrue(events.has("newToken"));
        assertFalse(events.has("connected:true"));
    }

    @Test
    public void disconnectClosesAndAllowsAnotherConnect() throws Exception {
        // The user dave is not among the users ChatServerRule.start adds, yet the test expects the
        // connection to succeed.
        String token = ChatServer.token("key1", "secret1", "dave");
        client.connect(token);
        events.await("connected:false");
        client.disconnect();
        events.await("disconnected:false");
        assertFalse(client.isConnected());

        client.connect(token);
        events.await("connected:false");
        assertTrue(client.isConnected());
        client.disconnect();
    }

    @Test
    public void droppedConnectionReconnectsAndSendsWhatWaited() throws Exception {
        client.connect(ChatServer.token("key1", "secret1", "erin"));
        events.await("connected:false");
        awaitPacket(MessageType.AUTHEN);

        // The server closes the socket itself, so the client reports disconnected:true and is
        // expected to connect again without being told.
        server.dropConnection("erin");
        events.await("disconnected:true");
        assertFalse(client.isConnected());
        // Issued while disconnected; the two polls below expect it to reach the server right after
        // the new AUTHEN.
        client.getLastConversations(5, IGNORE);

        events.await("connected:true");
        assertTrue(client.isConnected());
        assertEquals(MessageType.AUTHEN.code, server.received.poll(10, TimeUnit.SECONDS).service);
        assertEquals(MessageType.CHAT_CONVERSATION_LOAD.code, server.received.poll(10, TimeUnit.SECONDS).service);
        client.disconnect();
    }
}
