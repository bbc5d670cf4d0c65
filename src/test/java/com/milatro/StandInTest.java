package com.milatro;

import com.milatro.standin.ChatServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

/**
 * Tests against the chat server stand-in, started once for the test class; the clients a test
 * connected are disconnected after it.
 */
@RunWith(MilatroTestRunner.class)
public abstract class StandInTest {
    protected static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServerRule.start();
    }

    @After
    public void disconnectClients() {
        ChatServerRule.disconnectAll();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }
}
