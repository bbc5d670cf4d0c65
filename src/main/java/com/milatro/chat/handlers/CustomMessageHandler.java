/*
 * Completes a pending custom-message send on client.executor: it finds the StatusListener kept in
 * CommonState.statusListeners under the packet's requestId, reports success when r is 0 or a
 * MilatroError carrying r otherwise, then removes that entry.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CustomMessageHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");

                    StatusListener listener = CommonState.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a custom message."));
                        }

                        // Removal happens after the callback and only when a listener was found,
                        // so each requestId is answered at most once.
                        CommonState.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
