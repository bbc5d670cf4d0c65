/*
 * Checks that each custom message from alice reaches both clients that bob has connected, as a
 * "custom:alice:<json>" word on each. It also checks that sending to a user with no client ends in
 * the error callback.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;


import org.json.JSONObject;
import org.junit.Test;

public class CustomMessageTest extends StandInTest {
    static MilatroClient connect(String userId, ConnectionEvents events) throws Exception {
        return ChatServerRule.connect(userId, new Changes(), events);
    }

    @Test
    public void reachesEveryClientOfTheOtherUser() throws Exception {
        MilatroClient alice = connect("alice", new ConnectionEvents());
        ConnectionEvents phone = new ConnectionEvents();
        ConnectionEvents tablet = new ConnectionEvents();
        MilatroClient bobPhone = connect("bob", phone);
        MilatroClient bobTablet = connect("bob", tablet);

        // Two rounds with different n values, so each await can match only that round's message on
        // each device.
        for (int n = 1; n <= 2; n++) {
            JSONObject wave = new JSONObject().put("kind", "wave").put("n", n);
            Result<Void> sent = new Result<>();
            alice.sendCustomMessage("bob", wave, sent);
            sent.get();
            phone.await("custom:alice:" + wave);
            tablet.await("custom:alice:" + wave);
        }

        // nobody has no connected client, so the send callback gets an error instead of success.
        Result<Void> nobody = new Result<>();
        alice.sendCustomMessage("nobody", new JSONObject().put("kind", "wave"), nobody);
        assertEquals("Failed to send a custom message.", nobody.error().getMessage());
        alice.disconnect();
        bobPhone.disconnect();
        bobTablet.disconnect();
    }
}
