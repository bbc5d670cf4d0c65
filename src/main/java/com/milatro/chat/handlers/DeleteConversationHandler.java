/*
 * Handles the server's reply to a delete-conversation request, running on the client's executor.
 * The status listener for the request id is removed from CommonState.statusListeners, so it is
 * told at most once. On status 0, the stored conversation, the local user's messages in it and its
 * participant rows are all deleted before onSuccess. Any other status goes to onError with that
 * code. A JSON error is only printed, and no listener is told.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class DeleteConversationHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int status = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    StatusListener callback = CommonState.statusListeners.remove(requestId);
                    if (status == 0) {
                        String conversationId = packet.getString("convId");
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        db.deleteConversation(conversationId, client.getUserId());
                        String userId = client.getUserId();
                        // Messages are removed only where user_id matches the local user, while
                        // participant rows are removed for the conversation as a whole.
                        db.writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?",
                                new String[]{conversationId, userId});
                        db.writableDb.execSQL("DELETE FROM participants WHERE conversation_id = ?",
                                new String[]{conversationId});
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new MilatroError(status, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
