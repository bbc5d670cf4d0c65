/*
 * Callbacks the client raises about its connection, incoming calls and custom messages.
 * onCustomMessage receives the sender's fromUser value and the parsed message object, and the call
 * is skipped when no listener is set.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onCustomMessage(String from, JSONObject message);
}
