/*
 * Records connection callbacks as words like "connected:false" or "error:6:Access token is expired
 * or invalid." for tests to await. Each incoming call is also kept in a concurrent map by id, so a
 * test can fetch the MilatroCall after it has awaited the matching "call:<id>" word.
 */
package com.milatro;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Records a client's connection events as short words, for tests to wait on.
 */
public class ConnectionEvents extends Events implements MilatroConnectionListener {
    /** The incoming calls, by call id. */
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();

    @Override
    public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        add("connected:" + isReconnecting);
    }

    @Override
    public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        add("disconnected:" + isReconnecting);
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        add("error:" + error.getCode() + ":" + error.getMessage());
    }

    @Override
    public void onRequestNewToken(MilatroClient client) {
        add("newToken");
    }

    @Override
    public void onIncomingCall(MilatroCall call) {
        // The call is stored before its word is added, so a test that has awaited "call:<id>"
        // always finds it in the map.
        calls.put(call.getCallId(), call);
        add("call:" + call.getCallId());
    }

    @Override
    public void onCustomMessage(String from, JSONObject message) {
        add("custom:" + from + ":" + message);
    }
}
