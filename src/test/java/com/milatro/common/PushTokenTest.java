/*
 * Checks that a client registers and unregisters push tokens with the server and keeps each
 * token's state in PreferenceStore. Setup registers the app's package with the server and clears
 * the register record and the unregister list, so nothing left by an earlier test is sent when a
 * client authenticates. Each test connects through ChatServerRule, waits on one Result per call,
 * then compares the server's token list with the stored records. A client built without connecting
 * is used to check the refusals. The last test writes records as if the server's answers never
 * came, and checks that they are sent after the next connect.
 */
package com.milatro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.Changes;
import com.milatro.ChatServerRule;
import com.milatro.MilatroClient;
import com.milatro.Result;
import com.milatro.StandInTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTokenTest extends StandInTest {
    String packageName;
    String registerKey;

    @Before
    public void forgetPendingTokens() {
        packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The register record's key is built from the package name: for a package com.example it
        // is push_register_com.example.
        registerKey = "push_register_" + packageName;
        server.addPushPackage(1, packageName);
        // Its result is unused; it is called for its effect before the static remove calls below.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        PreferenceStore.remove(registerKey);
        PreferenceStore.remove("push_unregister");
    }

    /**
     * Reads the status field of a stored JSON record. A null record, or one without a status,
     * makes this throw and so fails the test.
     */
    static String status(String stored) throws Exception {
        return new JSONObject(stored).getString("status");
    }

    @Test
    public void registersTokens() throws Exception {
        MilatroClient client = ChatServerRule.connect("alice", new Changes());
        for (String token : new String[]{"token-a1", "token-a2"}) {
            Result<Void> registered = new Result<>();
            client.registerPushToken(token, registered);
            registered.get();
            // The server keeps each token as the package, the device id and the token joined by
            // slashes.
            assertTrue(server.pushTokens("alice").contains(packageName + "/" + client.deviceId + "/" + token));
            assertEquals("registered", status(PreferenceStore.getString(registerKey)));
        }
        client.disconnect();

        MilatroClient offline = new MilatroClient(RuntimeEnvironment.getApplication());
        Result<Void> refused = new Result<>();
        offline.registerPushToken("token-a3", refused);
        assertEquals("MilatroClient not connected.", refused.error().getMessage());
        // The refused call leaves the stored record as it was, still naming token-a2 rather than
        // token-a3.
        assertTrue(PreferenceStore.getString(registerKey).contains("token-a2"));
    }

    @Test
    public void unregistersTokens() throws Exception {
        MilatroClient client = ChatServerRule.connect("bob", new Changes());
        for (String token : new String[]{"token-b1", "token-b2"}) {
            Result<Void> registered = new Result<>();
            client.registerPushToken(token, registered);
            registered.get();
        }
        Result<Void> unregistered = new Result<>();
        client.unregisterPushToken("token-b1", unregistered);
        unregistered.get();
        assertEquals(1, server.pushTokens("bob").size());
        assertTrue(server.pushTokens("bob").get(0).endsWith("/token-b2"));
        // A successful unregistration leaves nothing in the unregister list.
        assertNull(PreferenceStore.getString("push_unregister"));

        Result<Void> unknown = new Result<>();
        client.unregisterPushToken("token-b9", unknown);
        assertEquals("Fail to unregister push token. Device token does not exist.", unknown.error().getMessage());
        client.disconnect();

        MilatroClient offline = new MilatroClient(RuntimeEnvironment.getApplication());
        Result<Void> refused = new Result<>();
        offline.unregisterPushToken("token-b2", refused);
        // The offline refusal carries code -1.
        assertEquals(-1, refused.error().getCode());
    }

    @Test
    public void tokensLeftPendingAreSentAfterTheNextAuthentication() throws Exception {
        MilatroClient first = ChatServerRule.connect("carol", new Changes());
        Result<Void> registered = new Result<>();
        first.registerPushToken("token-c1", registered);
        registered.get();
        first.disconnect();
        // answers that never came: a registration still "registering", an unregistration kept
        PreferenceStore.saveTokenStatus(registerKey, "token-c2", "registering");
        PreferenceStore.addPushUnregister(packageName + ".1.carol", "token-c1", "carol", 1);

        MilatroClient client = ChatServerRule.connect("carol", new Changes());
        // Polls until both pending records are settled: the registration has reached registered
        // and the unregister list is empty.
        Result.waitUntil(() -> "registered".equals(status(PreferenceStore.getString(registerKey)))
                && PreferenceStore.getString("push_unregister") == null);
        // Only token-c2 remains. The kept unregistration removed token-c1, and the pending
        // registration added token-c2.
        assertEquals(1, server.pushTokens("carol").size());
        assertTrue(server.pushTokens("carol").get(0).endsWith("/token-c2"));
        client.disconnect();
    }
}
