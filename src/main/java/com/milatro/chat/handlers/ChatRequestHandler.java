/*
 * Handles an incoming chat-request packet by recording a pending request between the current user
 * and a customer in the local ChatDatabase. The work is deferred to client.executor. It first
 * makes sure the customer has a user row and that both the customer and the current user are
 * participants of the conversation. It then inserts or refreshes the chatRequest row for the pair
 * of conversation and current user. Either branch ends by telling client.changeEventListener, if
 * set, whether the request was inserted or updated.
 */
package com.milatro.chat.handlers;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class ChatRequestHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    ChatDatabase db = ChatDatabase.getInstance(client.context);
                    String convId = packet.getString("convId");
                    String customerId = packet.getString("customerId");

                    User user = db.getUser(customerId);
                    if (user == null) {
                        user = new User(customerId);
                        db.insertUser(user);
                    }

                    // Participant rows are added only when missing, so a repeated request leaves
                    // existing rows untouched. New rows get 0 for both long arguments.
                    if (!db.hasParticipant(convId, customerId)) {
                        db.insertParticipant(convId, customerId, 0L, 0L);
                    }
                    if (!db.hasParticipant(convId, client.getUserId())) {
                        db.insertParticipant(convId, client.getUserId(), 0L, 0L);
                    }

                    ChangeEventListenter listener = client.changeEventListener;
                    // The lookup is keyed by conversation and current user. A packet for a pair
                    // that already has a row takes the update branch instead of inserting.
                    ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                    if (chatRequest == null) {
                        chatRequest = new ChatRequest();
                        chatRequest.setConversationId(convId);
                        chatRequest.setState(1);
                        chatRequest.setCreatedAt(System.currentTimeMillis());
                        chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                        chatRequest.setCustomerId(customerId);
                        chatRequest.setUserId(client.getUserId());
                        List<User> participants = new ArrayList<>();
                        participants.add(new User(client.getUserId()));
                        participants.add(new User(customerId));
                        chatRequest.setParticipants(participants);

                        ContentValues values = new ContentValues();
                        values.put("conversation_id", chatRequest.getConversationId());
                        values.put("state", chatRequest.getState());
                        values.put("name", chatRequest.getName());
                        values.put("created_at", chatRequest.getCreatedAt());
                        values.put("updated_at", chatRequest.getUpdatedAt());
                        values.put("user_id", chatRequest.getUserId());
                        values.put("customer_Id", chatRequest.getCustomerId());
                        // The insert goes straight to the table, so these column names must match
                        // the chatRequest table. State 1 is the same value the update branch
                        // writes.
                        db.writableDb.insert("chatRequest", null, values);
                        if (listener != null) {
                            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, chatRequest));
                        }
                    } else {
                        chatRequest.setUpdatedAt(System.currentTimeMillis());
                        chatRequest.setState(1);
                        db.updateChatRequest(chatRequest);
                        if (listener != null) {
                            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, chatRequest));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed packet is only logged, and no listener is notified.
                    e.printStackTrace();
                }

            }
        });
    }
}
