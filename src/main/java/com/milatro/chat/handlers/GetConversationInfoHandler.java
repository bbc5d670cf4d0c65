/*
 * Handles the server's reply to a get-conversation-info request, running on the client's executor,
 * and syncs the first entry of listConvs into the local database. It builds a new Conversation
 * from the reply and upserts each participant both as a user and as a participant row with
 * received and seen sequence numbers. It raises the local user's message states to the highest
 * sequences any other participant has reached. It then inserts or updates the conversation row,
 * keeping newer local timestamps, and relinks messages when the local id changed. The callback,
 * removed from client.callbacks, receives the conversation or the error status.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetConversationInfoHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int status = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    CallbackListener callback = client.callbacks.remove(requestId);
                    if (status == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        long lastTimeNewMsg;
                        int lastMsgType;
                        long updateAt;
                        int unreadCount;
                        String convId;
                        boolean isGroup;
                        JSONArray listConvObject = (JSONArray) packet.getValue("listConvs");
                        // Only index 0 is used. With a null or empty list nothing is stored and
                        // the callback is never called.
                        if (listConvObject != null && listConvObject.length() > 0) {
                            JSONObject conversationObject = listConvObject.getJSONObject(0);
                            convId = conversationObject.getString("convId");
                            String localDbId = conversationObject.getString("localDbId");
                            lastTimeNewMsg = conversationObject.getLong("lastTimeNewMsg");
                            lastMsgType = conversationObject.getInt("lastMsgType");
                            unreadCount = conversationObject.getInt("unread");
                            updateAt = conversationObject.getLong("lastUpdate");
                            JSONObject lastMsgObject = conversationObject.getJSONObject("lastMsg");
                            String lastMsgContent = lastMsgObject.optString("content", "");
                            String creator = "";
                            // Only a create-conversation last message carries creator. For any
                            // other type, creator stays empty.
                            switch (lastMsgType) {
                                case Message.TYPE_CREATE_CONVERSATION:
                                    creator = lastMsgObject.getString("creator");
                                    break;
                                default:
                                    break;
                            }
                            // Non-group conversations are always marked distinct. Group
                            // conversations default to distinct when isDistinct is absent.
                            boolean isDistinct = true;
                            isGroup = conversationObject.getBoolean("isGroup");
                            if (isGroup) {
                                isDistinct = conversationObject.optBoolean("isDistinct", true);
                            }
                            String lastMsgSender = conversationObject.optString("lastMsgSender");
                            String name = conversationObject.getString("convName");
                            JSONArray participants = conversationObject.getJSONArray("participants");
                            Conversation conversation = new Conversation();
                            conversation.conversationId = convId;
                            conversation.localId = localDbId;
                            conversation.lastTimeNewMsg = lastTimeNewMsg;
                            conversation.lastMsgType = lastMsgType;
                            conversation.totalUnread = unreadCount;
                            conversation.updateAt = updateAt;
                            conversation.lastMessageText = lastMsgContent;
                            conversation.group = isGroup;
                            conversation.distinct = isDistinct;
                            conversation.lastMsgSender = lastMsgSender;
                            conversation.name = name;
                            List<User> users = new ArrayList<>();
                            // The maxima skip the local user's own entry. Example: other
                            // participants at received 7 and 9 and seen 5 and 3, plus the local
                            // user at 12, give maxReceivedSeq 9 and maxSeenSeq 5.
                            long maxReceivedSeq = 0;
                            long maxSeenSeq = 0;
                            for (int j = 0; j < participants.length(); j++) {
                                JSONObject userObject = participants.getJSONObject(j);
                                String userId = userObject.getString("user");
                                long seqReceived = userObject.getLong("lastMsgSeqReceived");
                                long seqSeen = userObject.getLong("lastMsgSeqSeen");
                                if (!userId.equals(client.getUserId())) {
                                    if (seqReceived > maxReceivedSeq) {
                                        maxReceivedSeq = seqReceived;
                                    }
                                    if (seqSeen > maxSeenSeq) {
                                        maxSeenSeq = seqSeen;
                                    }
                                }
                                // A missing displayName or avatarUrl is stored as an empty string,
                                // replacing any earlier value on a stored user.
                                String displayName = userObject.optString("displayName", "");
                                String avatarUrl = userObject.optString("avatarUrl", "");
                                User user = db.getUser(userId);
                                // isUpdate is true when the user is already stored, and that case
                                // goes to updateUser.
                                boolean isUpdate = false;
                                if (user == null) {
                                    user = new User(userId);
                                } else {
                                    isUpdate = true;
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                if (isUpdate) {
                                    db.updateUser(user);
                                } else {
                                    db.insertUser(user);
                                }
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipantSeqs(convId, userId, seqReceived, seqSeen);
                                } else {
                                    db.insertParticipant(convId, userId, seqReceived, seqSeen);
                                }
                                users.add(user);
                            }
                            // 1: received, 2: seen
                            db.updateMessageState(1, maxReceivedSeq, convId, client.getUserId(), 0);
                            // When there are no other participants, both maxima stay 0 and are
                            // passed as 0.
                            db.updateMessageState(2, maxSeenSeq, convId, client.getUserId(), 0);
                            conversation.participants = users;
                            conversation.creator = creator;
                            // clientId is always set to the local user's id.
                            conversation.clientId = client.getUserId();
                            // When a stored row exists, its rowId is reused so that
                            // updateConversation targets that row.
                            Conversation inDbConversation = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
                            if (inDbConversation == null) {
                                conversation.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(conversation);
                            } else {
                                conversation.rowId = inDbConversation.rowId;
                                // If the stored row is newer, its updateAt, lastMsgType and
                                // lastTimeNewMsg replace the server's values, while other fields
                                // such as lastMessageText and totalUnread still come from the
                                // reply. Example: stored 2000 against reply 1500 keeps 2000.
                                if (inDbConversation.getUpdateAt() > conversation.getUpdateAt()) {
                                    conversation.updateAt = inDbConversation.getUpdateAt();
                                    conversation.lastMsgType = inDbConversation.getLastMsgType();
                                    conversation.lastTimeNewMsg = inDbConversation.getLastTimeNewMsg();
                                }
                                ChatDatabase.getInstance(client.context).updateConversation(conversation);
                                String oldLocalId = inDbConversation.getLocalId();
                                String newLocalId = localDbId;
                                // A null stored local id also counts as different. For example,
                                // stored L1 and reply L2 call updateMessageConvLocalId with L1 and
                                // L2, while equal ids skip the call.
                                if (!newLocalId.equals(oldLocalId)) {
                                    ChatDatabase.getInstance(client.context).updateMessageConvLocalId(oldLocalId, newLocalId);
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(conversation);
                            }
                        }
                    } else {
                        // Any nonzero status goes to onError with that code and a fixed message.
                        if (callback != null) {
                            callback.onError(new MilatroError(status, "Fail to get the conversation info."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
