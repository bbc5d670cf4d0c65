/*
 * Passes a custom message pushed by the server to the client's connection listener, running on the
 * client's executor. The sender id and the message object are read from the parsed packet, and
 * onCustomMessage is called only if a listener is registered. A JSON error is printed and the
 * message is dropped.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageFromServerHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String from = packet.getString("fromUser");
                    JSONObject customMessage = (JSONObject) packet.getValue("message");
                    MilatroConnectionListener connectionListener = client.connectionListener;
                    if (connectionListener != null) {
                        connectionListener.onCustomMessage(from, customMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
