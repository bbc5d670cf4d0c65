/*
 * Handles the server's reply to a delete-messages request, running on the client's executor. On
 * status 0 it looks up the newest server timestamp among the messages to delete and the newest
 * timestamp in the whole conversation, then deletes the listed messages for the local user. If the
 * two timestamps match, it copies the type and text of the message now last into the stored
 * conversation. The request's status listener is removed from CommonState.statusListeners and then
 * told of success, or of the server's status and message.
 */
package com.milatro.chat.handlers;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesHandler extends PacketHandler {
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
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        String convId = packet.getString("convId");
                        // messageIds is read as an array of strings and copied into ids. The same
                        // ids feed both the placeholder query and deleteMessages.
                        JSONArray messageIds = (JSONArray) packet.getValue("messageIds");
                        String[] ids = new String[messageIds.length()];
                        for (int i = 0; i < messageIds.length(); i++) {
                            ids[i] = messageIds.getString(i);
                        }
                        String userId = client.getUserId();
                        // The IN list gets one placeholder per id, and the trailing comma is cut
                        // off below. With ids a, b and c, the query ends in IN(?,?,?) ORDER BY
                        // server_created_at DESC, and args are convId, userId, a, b, c in that
                        // order.
                        String query = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
                        for (int i = 0; i < ids.length; i++) {
                            query = query + "?,";
                        }
                        query = query.substring(0, query.length() - 1) + ") ORDER BY server_created_at DESC";
                        List<String> args = new ArrayList<>();
                        args.add(convId);
                        args.add(userId);
                        Collections.addAll(args, ids);
                        Cursor cs = db.readableDb.rawQuery(query, args.toArray(new String[args.size()]));
                        // Only the first row, the newest of the messages being deleted, is read.
                        // The value stays 0 when none of the ids is stored.
                        long timestamp = 0;
                        if (cs != null && cs.moveToFirst()) {
                            timestamp = cs.getLong(0);
                        }
                        if (cs != null) {
                            cs.close();
                        }
                        // This must run before deleteMessages, because it needs the conversation's
                        // newest timestamp while the deleted messages are still present.
                        cs = db.readableDb.rawQuery(
                                "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                                new String[]{convId, client.getUserId()});
                        long lastTimestamp = 0;
                        if (cs != null && cs.moveToFirst()) {
                            lastTimestamp = cs.getLong(0);
                        }
                        if (cs != null) {
                            cs.close();
                        }
                        db.deleteMessages(convId, client.getUserId(), ids);
                        // The newest deleted message was the conversation's last one: refresh it
                        // from the message now last, if any is left
                        if (timestamp == lastTimestamp) {
                            // Equal timestamps also happen when both queries found nothing and
                            // both values are 0. The update then happens only if a last message
                            // and a stored conversation both exist.
                            Message lastMessage = db.getLastMessage(convId, client.getUserId());
                            Conversation conv = db.getConversation(convId, client.getUserId());
                            if (conv != null && lastMessage != null) {
                                conv.lastMsgType = lastMessage.getType();
                                conv.lastMessageText = lastMessage.getText();
                                db.updateConversation(conv);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        // On failure, the server's own message text is passed to the listener
                        // together with its status.
                        String message = packet.getString("message");
                        if (callback != null) {
                            callback.onError(new MilatroError(status, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
