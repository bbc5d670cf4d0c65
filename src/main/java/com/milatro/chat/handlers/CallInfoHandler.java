/*
 * Forwards the "info" JSON object of a call to its listener's onCallInfo on the client executor.
 * The call is found in callsByCallId; if no call matches or it has no listener, the info is
 * dropped.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.getString("callId");
                    // The value under info is cast to JSONObject before the call is looked up.
                    JSONObject info = (JSONObject) packet.getValue("info");
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call != null) {
                        final MilatroCallListener callListener = call.callListener;
                        if (callListener != null) {
                            callListener.onCallInfo(call, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
