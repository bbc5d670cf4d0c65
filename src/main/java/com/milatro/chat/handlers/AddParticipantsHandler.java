/*
 * Applies the server's reply to an add-participants request on client.executor rather than the
 * calling thread. On success each entry of added is upserted as a User in ChatDatabase, recorded
 * as a participant and appended to the locally stored Conversation. The resulting users then go to
 * the callback registered under the packet's requestId, and an UPDATE change goes to
 * client.changeEventListener. A non-zero r instead hands the server's message to the callback as a
 * MilatroError.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddParticipantsHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    String convId = packet.getString("convId");
                    // The callback is fetched before branching so the success and error paths both
                    // report to it; it may be null, and each use below checks for that.
                    CallbackListener callback = client.callbacks.get(requestId);
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        JSONArray added = (JSONArray) packet.getValue("added");
                        List<User> users = new ArrayList<>();
                        // conv is read once before the loop and is null when the conversation is
                        // not stored locally; users are then still saved and reported, but no
                        // participant list is extended in memory.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        for (int i = 0; i < added.length(); i++) {
                            JSONObject json = added.getJSONObject(i);
                            String user = json.getString("user");
                            String userName = json.optString("displayName");
                            String avatarUrl = json.optString("avatarUrl");
                            User u = db.getUser(user);
                            // isUpdate picks updateUser for a user already in the database and
                            // insertUser otherwise, so no user is inserted twice.
                            boolean isUpdate = true;
                            if (u == null) {
                                isUpdate = false;
                                u = new User(user);
                            }
                            u.setName(userName);
                            u.setAvatarUrl(avatarUrl);
                            users.add(u);
                            if (isUpdate) {
                                db.updateUser(u);
                            } else {
                                db.insertUser(u);
                            }
                            db.insertParticipant(convId, user, 0L, 0L);
                            if (conv != null) {
                                // The same User object that was written to the database is
                                // appended, so the in-memory list matches without rereading the
                                // conversation.
                                conv.getParticipants().add(u);
                            }
                        }

                        // The callback fires only after every entry is stored; a JSONException
                        // partway leaves earlier entries saved and the callback unsent.
                        if (callback != null) {
                            callback.onSuccess(users);
                        }

                        ChangeEventListenter changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        String message = packet.getString("message");
                        if (callback != null) {
                            callback.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
