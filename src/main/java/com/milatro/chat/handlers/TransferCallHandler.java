/*
 * Completes a call-transfer request on client.executor. It finds the StatusListener under
 * requestId in CommonState.statusListeners and reports success for r equal to 0. Any other r is
 * mapped to an error message. The listener is removed after reporting.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class TransferCallHandler extends PacketHandler {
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
                            // The default text covers any r outside 1 to 6; for example r equal to
                            // 7 is reported as "Failed to transfer the call." with code 7.
                            String message = "Failed to transfer the call.";
                            switch (r){
                                case 1:
                                    message = "Call not found.";
                                    break;
                                case 2:
                                    message = "User is null.";
                                    break;
                                case 3:
                                    message = "User not in call.";
                                    break;
                                case 4:
                                    message = "Json error";
                                    break;
                                case 5:
                                    message = "User id is null";
                                    break;
                                case 6:
                                    message = "This is not a call.";
                                    break;
                            }
                            // The MilatroError keeps the raw r, so callers can tell cases apart by
                            // code as well as by text.
                            listener.onError(new MilatroError(r, message));
                        }

                        // Without a listener nothing is reported and nothing is removed.
                        CommonState.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
