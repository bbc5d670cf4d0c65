/*
 * Applies the server's reply to a remove-participants request on client.executor. When r is 0 it
 * builds a User for every removed entry and drops matching users from the stored conversation's
 * participant list. It then deletes the participant rows in one call and marks the conversation
 * left if the current user was among them. Finally it saves the conversation and informs the
 * callback under requestId and client.changeEventListener. A non-zero r passes the server's
 * message to the callback as a MilatroError.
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

public final class RemoveParticipantsHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    CallbackListener callback = client.callbacks.get(requestId);
                    String convId = packet.getString("convId");
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        JSONArray removed = (JSONArray) packet.getValue("removed");
                        // removedIds[i] mirrors removed[i], so the array holds exactly one id
                        // per removed entry for deleteParticipants.
                        String[] removedIds = new String[removed.length()];
                        List<User> users = new ArrayList<>();
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        // convParticipants stays null when the conversation is not stored locally,
                        // which skips both the in-memory removal and the conversation update
                        // below.
                        List<User> convParticipants = null;
                        if (conv != null) {
                            convParticipants = conv.getParticipants();
                        }
                        boolean currentUserRemoved = false;

                        for (int i = 0; i < removed.length(); i++) {
                            JSONObject json = removed.getJSONObject(i);
                            String user = json.getString("user");
                            // Checking each entry against client.getUserId() detects the local
                            // user's own removal while processing the same list.
                            if (user.equals(client.getUserId())) {
                                currentUserRemoved = true;
                            }

                            removedIds[i] = user;
                            String userName = json.optString("displayName");
                            String avatarUrl = json.optString("avatarUrl");
                            // The reported User is built from the packet alone, not read from the
                            // database, so its name and avatar are what the server sent.
                            User u = new User(user);
                            u.setName(userName);
                            u.setAvatarUrl(avatarUrl);
                            users.add(u);
                            if (convParticipants != null) {
                                // The break means only the first participant with a matching id
                                // goes per entry: participants [a, b, c] with removed [b] leave
                                // [a, c], and an id repeated in removed removes one more
                                // occurrence per repeat.
                                for (int j = 0; j < convParticipants.size(); j++) {
                                    User participant = convParticipants.get(j);
                                    if (user.equals(participant.getUserId())) {
                                        // Removing by index inside the loop is fine because the
                                        // loop exits right after.
                                        convParticipants.remove(j);
                                        break;
                                    }
                                }
                            }
                        }

                        // Rows are deleted only after the loop, so a JSONException in any entry
                        // leaves the participant rows unchanged while the in-memory list may
                        // already be shortened.
                        db.deleteParticipants(convId, removedIds);

                        // the current user was removed from this conversation
                        if (currentUserRemoved) {
                            // STATE_LEFT is set only on the cached conversation. Without a local
                            // conversation the removal of the current user is not recorded here.
                            if (conv != null) {
                                conv.state = Conversation.STATE_LEFT;
                            }
                        }

                        if (conv != null) {
                            // This assigns back the same list the loop edited; updateConversation
                            // then receives the conversation with the shortened list and any
                            // STATE_LEFT.
                            conv.participants = convParticipants;
                            db.updateConversation(conv);
                        }

                        // Listeners are told only after the database calls, so they run against
                        // the updated rows.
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
