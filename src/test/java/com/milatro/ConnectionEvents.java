package com.milatro;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Records a client's connection events as short words, for tests to wait on.
 */
public class ConnectionEvents implements MilatroConnectionListener {
    private final List<String> events = new ArrayList<>();

    private synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    /** Waits for the event and takes it; fails when it does not come in time. */
    public synchronized void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.remove(event)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + event + " in " + events);
            }
            wait(left);
        }
    }

    /** Whether the event came and was not taken yet. */
    public synchronized boolean has(String event) {
        return events.contains(event);
    }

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
        add("call:" + call.getCallId());
    }

    @Override
    public void onCustomMessage(String from, JSONObject message) {
        add("custom:" + from + ":" + message);
    }
}
