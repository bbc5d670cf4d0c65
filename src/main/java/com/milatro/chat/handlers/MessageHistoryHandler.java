/*
 * Handles the server's reply to a message-history request. On success it merges each message in
 * the packet into the local messages table and hands the sorted list to the callback registered
 * under the packet's requestId. Before the loop it reads from the participants table the highest
 * received and seen sequence numbers of the other members and of the current user, and these four
 * values decide each message's delivery state. Each message's content object is turned into text
 * or media fields by type. The message is then updated in place if a row with that id already
 * exists for the current user, or inserted otherwise. After sorting oldest first, a receipt report
 * goes out for the newest incoming message when it is past what the current user is recorded as
 * having received.
 */
package com.milatro.chat.handlers;

import android.content.ContentValues;
import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.common.EventRequests;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageHistoryHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {

                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // Fetched before the result check so both the success and the error branch
                    // report to the same listener. A null callback means no one is told.
                    CallbackListener callback = client.callbacks.get(requestId);
                    if (r == 0) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                        List<Message> msgList = new ArrayList<>();
                        String convId = packet.getString("convId");
                        Conversation conv = chatDatabase.getConversation(convId, client.getUserId());
                        // These four stay 0 when the conversation is not stored locally. An own
                        // message with a positive sequence then ends up SENT, and an incoming one
                        // DELIVERED.
                        long receivedLastSeqOfPartner = 0;
                        long seenLastSeqOfPartner = 0;
                        long receivedLastSeqOfCurrentUser = 0;
                        long seenLastSeqOfCurrentUser = 0;

                        if (conv != null) {
                            // Highest sequences received/seen by the other participants and by the current user
                            Cursor partnerReceivedCursor = chatDatabase.readableDb.rawQuery(
                                    "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC",
                                    new String[]{convId, client.getUserId()});
                            // Because rows are ordered descending, the first row is the maximum
                            // across all other participants. An empty result or a null cursor
                            // gives 0.
                            receivedLastSeqOfPartner = partnerReceivedCursor != null && partnerReceivedCursor.moveToFirst()
                                    ? partnerReceivedCursor.getLong(0) : 0;
                            Cursor partnerSeenCursor = chatDatabase.readableDb.rawQuery(
                                    "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC",
                                    new String[]{convId, client.getUserId()});
                            // Same maximum over the other participants, for the seen sequence that
                            // marks own messages READ.
                            seenLastSeqOfPartner = partnerSeenCursor != null && partnerSeenCursor.moveToFirst()
                                    ? partnerSeenCursor.getLong(0) : 0;
                            Cursor userReceivedCursor = chatDatabase.readableDb.rawQuery(
                                    "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC",
                                    new String[]{convId, client.getUserId()});
                            // The current user's received sequence decides below whether a receipt
                            // report is needed.
                            receivedLastSeqOfCurrentUser = userReceivedCursor != null && userReceivedCursor.moveToFirst()
                                    ? userReceivedCursor.getLong(0) : 0;
                            Cursor userSeenCursor = chatDatabase.readableDb.rawQuery(
                                    "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC",
                                    new String[]{convId, client.getUserId()});
                            // The current user's seen sequence marks incoming messages READ.
                            seenLastSeqOfCurrentUser = userSeenCursor != null && userSeenCursor.moveToFirst()
                                    ? userSeenCursor.getLong(0) : 0;
                            for (Cursor cursor : new Cursor[]{partnerReceivedCursor, partnerSeenCursor, userReceivedCursor, userSeenCursor}) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }

                        // The cast requires msgs to be a JSON array. Each message is written to
                        // the database before the next one is parsed.
                        JSONArray msgs = (JSONArray) packet.getValue("msgs");
                        for (int i = 0; i < msgs.length(); i++) {
                            JSONObject msg = msgs.getJSONObject(i);
                            // A missing localDbId becomes "". The other fields use throwing
                            // getters, and a JSONException stops the remaining messages. Messages
                            // already written stay stored, and the catch reports an error to the
                            // callback.
                            String msgLocalId = msg.optString("localDbId");
                            String msgId = msg.getString("id");
                            long createdAt = msg.getLong("created");
                            String from = msg.getString("user");
                            long seq = msg.getLong("seq");
                            int type = msg.getInt("type");
                            double lati = 0, longi = 0;
                            String filePath = "";
                            String fileName = "";
                            long fileLength = 0;
                            String videoThumb = "";
                            int duration = 0;
                            float imageRatio = 0.0f;
                            List<User> participants = new ArrayList<>();
                            String contact = "";
                            JSONObject content = msg.getJSONObject("content");
                            // Plain text comes from content.content and defaults to an empty
                            // string. The switch overwrites it for system messages and leaves it
                            // as is for media types.
                            String textMessage = content.optString("content", "");

                            switch (type) {
                                case Message.TYPE_CREATE_CONVERSATION:
                                    // The creator id is replaced by the stored user's name when
                                    // that user exists locally with a non-empty name. The
                                    // Vietnamese suffix is appended after the loop.
                                    textMessage = content.getString("creator");
                                    User user = chatDatabase.getUser(textMessage);
                                    if (user != null) {
                                        String name = user.getName();
                                        if (name != null && name.length() > 0) {
                                            textMessage = name;
                                        }
                                    }
                                    JSONArray otherIds = content.getJSONArray("participants");
                                    for (int j = 0; j < otherIds.length(); j++) {
                                        String otherId = otherIds.getString(j);
                                        participants.add(new User(otherId));
                                    }
                                    textMessage += " đã tạo cuộc trò chuyện";
                                    break;
                                case Message.TYPE_NOTIFICATION:
                                    // Change type 1 is an addition and 2 a removal, as the addedby
                                    // and removedBy keys show. Any other value is treated as a
                                    // rename and requires groupName.
                                    int changeType = content.getInt("type");
                                    if (changeType == 1 || changeType == 2) {
                                        String actor;
                                        if (changeType == 1) {
                                            actor = content.getString("addedby");
                                        } else {
                                            actor = content.getString("removedBy");
                                        }
                                        User user2 = chatDatabase.getUser(actor);
                                        if (user2 != null) {
                                            String name = user2.getName();
                                            if (name != null && name.length() > 0) {
                                                actor = name;
                                            }
                                        }

                                        JSONArray participantsChange = content.getJSONArray("participants");
                                        String names = "";
                                        // Stays true only when every listed id equals the current
                                        // user. In that case the first-person joined or left text
                                        // is used instead of naming the actor and members.
                                        boolean onlyCurrentUser = true;
                                        for (int j = 0; j < participantsChange.length(); j++) {
                                            JSONObject json = participantsChange.getJSONObject(j);
                                            String pUserId = json.getString("user");
                                            if (!pUserId.equals(client.getUserId())) {
                                                onlyCurrentUser = false;
                                            }
                                            // optString returns an empty string when displayName
                                            // is absent, so the raw user id is shown instead.
                                            String uName = json.optString("displayName");
                                            if (uName == null || uName.length() == 0) {
                                                uName = pUserId;
                                            }
                                            names += uName + ",";
                                        }
                                        // Drops the trailing comma added after every name. For
                                        // members A and B the loop builds "A,B," and this yields
                                        // "A,B".
                                        names = names.substring(0, names.length() - 1);
                                        if (onlyCurrentUser) {
                                            if (changeType == 1) {
                                                textMessage = "Bạn đã tham gia cuộc trò chuyện";
                                            } else textMessage = "Bạn đã rời cuộc trò chuyện";
                                        } else {
                                            if (changeType == 1) {
                                                textMessage = actor + " đã thêm " + names + " vào cuộc trò chuyện";
                                            } else {
                                                textMessage = actor + " đã xóa " + names + " khỏi cuộc trò chuyện";
                                            }
                                        }
                                    } else {
                                        String name = content.getString("groupName");
                                        textMessage = "Cuộc trò chuyện đã được đổi tên thành " + name;
                                    }
                                    break;
                                // Each media case reads only its own sub-object. A missing key
                                // throws and ends the whole batch, as noted above.
                                case Message.TYPE_FILE:
                                    filePath = content.getJSONObject("file").getString("filePath");
                                    fileName = content.getJSONObject("file").getString("filename");
                                    fileLength = content.getJSONObject("file").getLong("length");
                                    break;
                                case Message.TYPE_PHOTO:
                                    imageRatio = (float) content.getJSONObject("photo").getDouble("ratio");
                                    filePath = content.getJSONObject("photo").getString("filePath");
                                    break;
                                case Message.TYPE_AUDIO:
                                    filePath = content.getJSONObject("audio").getString("filePath");
                                    duration = content.getJSONObject("audio").getInt("duration");
                                    break;
                                case Message.TYPE_VIDEO:
                                    imageRatio = (float) content.getJSONObject("video").getDouble("ratio");
                                    filePath = content.getJSONObject("video").getString("filePath");
                                    videoThumb = content.getJSONObject("video").getString("thumbnail");
                                    break;
                                case Message.TYPE_LOCATION:
                                    lati = content.getJSONObject("location").getDouble("lat");
                                    longi = content.getJSONObject("location").getDouble("lon");
                                    break;
                                case Message.TYPE_CONTACT:
                                    contact = content.getJSONObject("contact").getString("vcard");
                                    break;
                                default:
                                    break;
                            }

                            // The lookup is by server id and current user, so a history page that
                            // repeats stored messages updates them rather than adding duplicates.
                            Message message = chatDatabase.getMessage(msgId, client.getUserId(), false);
                            boolean isEdit = true;
                            if (message == null) {
                                isEdit = false;
                                message = new Message();
                            }
                            message.conversationId = convId;
                            message.localId = msgLocalId;
                            message.id = msgId;
                            message.setCreatedAt(createdAt);
                            message.senderId = from;
                            message.sequence = seq;
                            message.text = textMessage;
                            message.setType(type);
                            message.setLatitude(lati);
                            message.setLongitude(longi);
                            message.fileUrl = filePath;
                            message.thumbnailUrl = videoThumb;
                            message.setDuration(duration);
                            message.imageRatio = imageRatio;
                            message.setContact(contact);
                            message.fileName = fileName;
                            message.fileLength = fileLength;
                            // clientId ties the row to the current account, and the update below
                            // matches on it together with message_id.
                            message.clientId = client.getUserId();

                            // Own messages move up from SENT to DELIVERED to READ against the
                            // partners' maxima. With partners at received 8 and seen 5, seq 9
                            // stays SENT, seq 6 becomes DELIVERED and seq 4 becomes READ.
                            if (from.equals(client.getUserId())) {
                                message.msgType = Message.MESSAGE_TYPE_SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= receivedLastSeqOfPartner) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= seenLastSeqOfPartner) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Incoming messages start as DELIVERED and become READ once their
                                // sequence is at or below the current user's highest seen
                                // sequence.
                                message.msgType = Message.MESSAGE_TYPE_RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (seq <= seenLastSeqOfCurrentUser) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            if (isEdit) {
                                // Existing rows get only these six columns rewritten. The media,
                                // location, contact and file fields set above reach the returned
                                // object but not the stored row.
                                ContentValues values = new ContentValues();
                                values.put("conversation_id", message.getConversationId());
                                values.put("server_created_at", message.getCreatedAt());
                                values.put("update_at", message.getUpdateAt());
                                values.put("state", message.getState().getValue());
                                values.put("sequence", message.getSequence());
                                values.put("text", message.getText());
                                chatDatabase.writableDb.update("messages", values, "message_id = ? AND user_id = ?",
                                        new String[]{message.getId(), message.getClientId()});
                            } else {
                                // New messages are written through insertMessage with the full
                                // object built above.
                                chatDatabase.insertMessage(message);
                            }

                            // Both new and edited messages are returned, in packet order until the
                            // sort below.
                            msgList.add(message);
                        }

                        // Sorts oldest first by created time, using sendTime when the
                        // created time is 0.
                        Collections.sort(msgList, new Comparator<Message>() {
                            @Override
                            public int compare(Message o1, Message o2) {
                                long time1 = o1.getCreatedAt() == 0 ? o1.sendTime : o1.getCreatedAt();
                                long time2 = o2.getCreatedAt() == 0 ? o2.sendTime : o2.getCreatedAt();
                                // Comparing with > and == instead of casting a difference to int
                                // avoids overflow on far-apart long timestamps. The larger time
                                // sorts later.
                                if (time1 > time2) return 1;
                                return time1 == time2 ? 0 : -1;
                            }
                        });

                        if (msgList.size() > 0) {
                            Message lastIncomeMsg = null;
                            // Scanning from the end of the ascending list finds the newest
                            // incoming message. Own messages are skipped, so a page holding only
                            // own messages sends no report.
                            for (int i = msgList.size() - 1; i >= 0; i--) {
                                if (msgList.get(i).getMsgType() == Message.MESSAGE_TYPE_RECEIVE) {
                                    lastIncomeMsg = msgList.get(i);
                                    break;
                                }
                            }
                            // A report with value 1 is sent only when the newest incoming sequence
                            // passes the current user's stored received maximum. With 10 stored
                            // and a newest incoming seq of 12 it is sent; with 10 it is not. The
                            // same requestId is passed along.
                            if (lastIncomeMsg != null && lastIncomeMsg.getSequence() > receivedLastSeqOfCurrentUser) {
                                EventRequests.messageReportRequest(client, requestId, lastIncomeMsg, 1);
                            }
                        }

                        // The callback receives the sorted list even when it is empty.
                        if (callback != null) {
                            callback.onSuccess(msgList);
                        }
                    } else {
                        if (callback != null) {
                            // The server's nonzero result code is passed through as the error
                            // code.
                            callback.onError(new MilatroError(r, "Failed to load messages"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // requestId is read again with optInt because the JSONException may have come
                    // from the earlier getInt. A missing id falls back to 0 for the callback
                    // lookup.
                    CallbackListener callback = client.callbacks.get(packet.optInt("requestId", 0));
                    if (callback != null) {
                        callback.onError(new MilatroError(-1, "Failed to load messages"));
                    }
                }
            }
        });
    }
}
