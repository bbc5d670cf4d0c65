/*
 * Completes a DTMF send on the client executor. It looks up the StatusListener stored in
 * CommonState.statusListeners under requestId and calls onSuccess for r == 0, or onError with r
 * and a fixed message otherwise. The entry is then removed, so each listener fires at most once,
 * and a response with no stored listener is ignored.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class DtmfResponseHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int requestId = packet.getInt("requestId");
                    int r = packet.getInt("r");
                    final StatusListener listener = CommonState.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        CommonState.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
