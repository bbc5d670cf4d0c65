/*
 * Passes server-side call errors to the call's listener on the client executor. The call is looked
 * up in callsByCallId only when r is 1 or 2, and any other code is ignored. The listener gets the
 * code negated with a fixed message, e.g. r = 2 arrives as onError(call, -2, "This call is
 * answered from another device."), which sets it apart from the positive codes used by call-create
 * failures.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.packet.Packet;

import org.json.JSONException;

public final class CallErrorHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int errorCode = packet.getInt("r");
                    String callId = packet.getString("callId");
                    MilatroCall call = null;
                    if (errorCode == 2 || errorCode == 1) {
                        call = client.callsByCallId.get(callId);
                    }
                    if (call != null) {
                        String message = "";
                        if (errorCode == 1) {
                            message = "This call does not exist on Milatro server.";
                        } else if (errorCode == 2) {
                            message = "This call is answered from another device.";
                        }
                        MilatroCallListener callListener = call.callListener;
                        if (callListener != null) {
                            callListener.onError(call, -errorCode, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
