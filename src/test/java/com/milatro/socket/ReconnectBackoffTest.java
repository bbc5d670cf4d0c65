/*
 * Drives the client's reconnect loop against a loopback listener that accepts each connection,
 * closes it and records the time. Four accepts give three gaps, and each gap is checked against
 * its expected wait with 600 ms of slack.
 */
package com.milatro.socket;

import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.MilatroTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Failed attempts are retried after 500, 1000 and 2000 ms: a listener that takes each connection
 * and closes it at once sees the attempts that far apart.
 */
@RunWith(MilatroTestRunner.class)
public class ReconnectBackoffTest {

    @Test
    public void retriesWaitLongerEachTime() throws Exception {
        List<Long> attempts = new ArrayList<>();
        ServerSocket listener = new ServerSocket(9879, 5, InetAddress.getByName("127.0.0.1"));
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.serverHost = "localhost";
        try {
            client.connect("token");
            while (attempts.size() < 4) {
                listener.accept().close();
                attempts.add(System.currentTimeMillis());
            }
        } finally {
            client.disconnect();
            listener.close();
        }
        long[] expected = {500, 1000, 2000};
        for (int i = 0; i < expected.length; i++) {
            long gap = attempts.get(i + 1) - attempts.get(i);
            // A gap passes from its expected wait up to 599 ms beyond it, so the second gap must
            // fall between 1000 and 1599 ms.
            assertTrue("gap " + gap + " after attempt " + (i + 1), gap >= expected[i] && gap < expected[i] + 600);
        }
    }
}
