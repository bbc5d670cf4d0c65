/*
 * Parses the reply on the client executor, then takes the waiting listener out of the shared
 * CommonState map by requestId. Each reply is therefore delivered at most once, and the entry is
 * removed whether the request succeeded or failed.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.packet.Packet;

import org.json.JSONException;

/**
 * Reports the result of an end-chat request to the listener registered under requestId. The
 * request's own state changes when END_CHAT_FROM_SERVER arrives.
 */
public final class EndChatHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // A requestId with no entry, or one already removed, gives null, and the reply
                    // is dropped silently.
                    StatusListener listener = CommonState.statusListeners.remove(requestId);
                    if (listener != null) {
                        // An r of 0 means success, and any other value becomes the error code. For
                        // example, r = 5 gives MilatroError(5, "Failed to end the chat.").
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to end the chat."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
