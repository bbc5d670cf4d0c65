/*
 * Parses a call acknowledgement packet on the client executor and reads its r and callId; if
 * either read throws a JSONException, it is logged and no client state is touched.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;

import org.json.JSONException;

public final class CallAckHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    String callId = packet.getString("callId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
