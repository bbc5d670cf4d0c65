/*
 * Completes a conversation update on client.executor by taking both the StatusListener and the
 * Conversation stored under requestId out of CommonState. On r equal to 0 it tells the listener,
 * saves that conversation through ChatDatabase and sends an UPDATE change to
 * client.changeEventListener. Otherwise it discards the conversation and reports a MilatroError.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class UpdateConversationHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");

                    // remove returns the listener and clears its entry in one step, so the
                    // listener is gone from the map whichever branch runs.
                    StatusListener listener = CommonState.statusListeners.remove(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }

                        // The conversation saved is the one stored with the request, and the
                        // listener hears of success before that write happens.
                        Conversation conv = (Conversation) CommonState.requestObjects.remove(requestId);
                        ChatDatabase.getInstance(client.context).updateConversation(conv);

                        ChangeEventListenter changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        // The pending object is dropped on failure too, so nothing under this
                        // requestId stays behind.
                        CommonState.requestObjects.remove(requestId);
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to update the conversation."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
