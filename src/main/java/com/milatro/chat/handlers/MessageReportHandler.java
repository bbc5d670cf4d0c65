/*
 * Handles the server's reply to a message report. It looks up the StatusListener stored in
 * CommonState.statusListeners under the packet's requestId and calls onSuccess for result 0 or
 * onError otherwise.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.packet.Packet;

import org.json.JSONException;

public final class MessageReportHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    StatusListener callback = CommonState.statusListeners.get(requestId);
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            // Any nonzero result is reported with the fixed code -1, so the
                            // server's own code is not passed on.
                            callback.onError(new MilatroError(-1, "Failed to send a message report."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
