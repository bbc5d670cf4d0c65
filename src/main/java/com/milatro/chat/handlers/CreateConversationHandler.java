/*
 * Handles the server's reply to a create-conversation request, running on the client's executor.
 * On status 0 or 2 it reads the conversation id, last-message data and participants from the
 * packet, and upserts each participant as a user. It fills in the pending Conversation registered
 * under the packet's localDbId and inserts or updates its stored row. It then passes the
 * conversation to the request's callback and an INSERT change to the client's change listener. Any
 * other status, or a JSON error, ends in the callback's onError.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreateConversationHandler extends PacketHandler {
    /**
     * Returns at once. All parsing, database writes and callbacks happen later on client.executor,
     * so nothing is stored yet when handle returns.
     */
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Parses the packet body before any of the keyed reads below.
                packet.parseJson();

                try {
                    int status = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // Looked up by the request id echoed in the reply. It can be null, so each use
                    // below is null-checked.
                    CallbackListener callback = client.callbacks.get(requestId);
                    // 0: conversation created, 2: the conversation already exists as a group
                    if (status == 0 || status == 2) {
                        ChatDatabase db = ChatDatabase.getInstance(client.context);

                        // Status 0 carries the new id under convId, and status 2 carries the
                        // existing group's id under group.
                        String convId = "";
                        if (status == 0) {
                            convId = packet.getString("convId");
                        } else {
                            convId = packet.getString("group");
                        }
                        String localDbId = packet.getString("localDbId");
                        // The pending conversation must already be in pendingConversations under
                        // localDbId. Its fields are overwritten below, not copied.
                        Conversation conversation = client.pendingConversations.get(localDbId);

                        // lastMsgType defaults to 0 and lastMsgSender to null. Status 0 overwrites
                        // the type from the lastMsg object, while the sender keeps this packet
                        // value in both branches.
                        int lastMsgType = packet.optInt("lastMsgType", 0);
                        String lastMsgSender = packet.optString("lastMsgSender", null);
                        String lastMsgContent = "";
                        long lastMsgSeq = 0;
                        String creator = "";
                        String name = "";
                        List<User> users = new ArrayList<>();
                        // isGroup is read with an opt call, and status 2 replaces it below with
                        // the value from info.
                        boolean isGroup = packet.optBoolean("isGroup");
                        boolean isDistinct = packet.getBoolean("distinct");
                        long updateAt = 0;

                        // On status 0, lastMsg must be a JSON object whose content key is itself
                        // an object holding creator and groupName. The getJSONObject and getString
                        // calls throw JSONException when these are missing.
                        if (status == 0) {
                            JSONObject lastMessage = (JSONObject) packet.getValue("lastMsg");
                            // The content key is read here as text and again below as an object
                            // for creator and group name.
                            lastMsgContent = lastMessage.optString("content");
                            lastMsgSeq = lastMessage.optLong("seq");
                            JSONArray participants = (JSONArray) packet.getValue("participants");
                            updateAt = packet.getLong("lastUpdate");
                            lastMsgType = lastMessage.getInt("type");
                            JSONObject content = lastMessage.getJSONObject("content");
                            creator = content.getString("creator");
                            name = content.getString("groupName");
                            // Each participant is added to users in array order. It is inserted
                            // into the user table when getUser returns null and updated otherwise.
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject userObject = participants.getJSONObject(i);
                                String userId = userObject.getString("user");
                                String displayName = userObject.optString("displayName");
                                String avatarUrl = userObject.optString("avatarUrl");
                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                users.add(user);
                                if (db.getUser(userId) == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                            }
                            // Status 0 hands the whole participants array to insertParticipants,
                            // whereas status 2 below writes each participant's sequence values one
                            // at a time.
                            db.insertParticipants(convId, participants);
                        }

                        // On status 2 the conversation already exists, so seq, lastUpdate,
                        // creator, name, the group flag and participants all come from the info
                        // object. lastMsgContent stays empty, and lastMsgType keeps the packet's
                        // value.
                        if (status == 2) {
                            lastMsgSeq = packet.getLong("seq");
                            JSONObject info = (JSONObject) packet.getValue("info");
                            updateAt = info.getLong("lastUpdate");
                            creator = info.getString("creator");
                            name = info.getString("name");
                            JSONArray participants = info.getJSONArray("participants");
                            isGroup = info.optBoolean("isGroup");
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject userObject = participants.getJSONObject(i);
                                String userId = userObject.getString("user");
                                String displayName = userObject.optString("displayName");
                                String avatarUrl = userObject.optString("avatarUrl");
                                long seqReceived = userObject.getLong("lastMsgSeqReceived");
                                long seqSeen = userObject.getLong("lastMsgSeqSeen");
                                // Each participant's received and seen sequence numbers are
                                // updated when a row for this conversation and user exists, and
                                // inserted otherwise.
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipantSeqs(convId, userId, seqReceived, seqSeen);
                                } else {
                                    db.insertParticipant(convId, userId, seqReceived, seqSeen);
                                }
                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                users.add(user);
                                if (db.getUser(userId) == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                            }
                        }

                        // Both statuses overwrite every field listed here on the pending object.
                        // Fields not set here keep whatever the pending object already had.
                        conversation.conversationId = convId;
                        // clientId is always the local user's id. The server-reported creator
                        // goes into creator.
                        conversation.clientId = client.getUserId();
                        conversation.lastMsgType = lastMsgType;
                        conversation.creator = creator;
                        conversation.lastMessageText = lastMsgContent;
                        conversation.updateAt = updateAt;
                        conversation.lastMsgSender = lastMsgSender;
                        conversation.name = name;
                        conversation.group = isGroup;
                        conversation.distinct = isDistinct;
                        conversation.participants = users;
                        conversation.lastSequence = lastMsgSeq;

                        // Reuses the stored row's rowId so the update hits that row; otherwise
                        // inserts and narrows the row id to int.
                        Conversation currentConversation = db.getConversation(convId, client.getUserId());
                        if (currentConversation == null) {
                            conversation.rowId = (int) db.insertConversation(conversation);
                        } else {
                            conversation.rowId = currentConversation.rowId;
                            db.updateConversation(conversation);
                        }
                        // The callback runs after the row is written, so the conversation it
                        // receives already carries its rowId.
                        if (callback != null) {
                            callback.onSuccess(conversation);
                        }

                        // The change is always sent as INSERT, whether the row above was inserted
                        // or updated.
                        ChangeEventListenter changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                        }
                    } else {
                        // Any status other than 0 or 2 is reported with its own code and a fixed
                        // message, and nothing is written to the database.
                        if (callback != null) {
                            callback.onError(new MilatroError(status, "Failed to create a conversation"));
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is printed and reported to the callback.
                    e.printStackTrace();
                    // requestId is read again with a default of 0, because the failure may have
                    // come from reading it. Error code -1 marks a parse failure rather than a
                    // server status.
                    CallbackListener callback = client.callbacks.get(packet.optInt("requestId", 0));
                    if (callback != null) {
                        callback.onError(new MilatroError(-1, "Failed to create a conversation"));
                    }
                }
            }
        });
    }
}
