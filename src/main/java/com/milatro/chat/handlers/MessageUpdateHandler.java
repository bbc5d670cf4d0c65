/*
 * Handles a message status update sent on behalf of the participant named in from. It passes the
 * state, lastMsgSeq and conversation to updateMessageState for the current user, then advances
 * that participant's received or seen sequence. It then rereads the single message at exactly
 * lastMsgSeq to notify the change listener. Status 1 moves the received sequence and status 2 the
 * seen sequence. These stored values are what the history handler later uses to mark own messages
 * DELIVERED or READ.
 */
package com.milatro.chat.handlers;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class MessageUpdateHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String convId = packet.getString("convId");
                    int state = packet.getInt("status");
                    long lastMsgSeq = packet.getLong("lastMsgSeq");
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);

                    // The state change is applied before the participant update and does not
                    // depend on whether the sender is a known participant.
                    chatDatabase.updateMessageState(state, lastMsgSeq, convId, client.getUserId(), 0);

                    String from = packet.getString("from");
                    // A sender with no participant row in this conversation is not added, so no
                    // sequence is stored for it.
                    if (chatDatabase.hasParticipant(convId, from)) {
                        if (state == 1) {
                            chatDatabase.updateReceivedSeq(convId, from, lastMsgSeq);
                        } else if (state == 2) {
                            // The seen sequence is written with raw SQL, with the value bound as a
                            // string. Status values other than 1 and 2 change no participant row.
                            chatDatabase.writableDb.execSQL(
                                    "UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ",
                                    new String[]{String.valueOf(lastMsgSeq), convId, from});
                        }
                    }

                    Message message = null;
                    // Only a message whose sequence equals lastMsgSeq exactly is reloaded. If none
                    // is stored for the current user, message stays null and nothing is reported.
                    Cursor cursor = chatDatabase.readableDb.rawQuery(
                            "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ",
                            new String[]{convId, client.getUserId(), String.valueOf(lastMsgSeq)});
                    if (cursor != null && cursor.moveToFirst()) {
                        message = new Message();
                        // Columns are read by index from SELECT *, so adding or reordering columns
                        // in the messages table shifts every read below.
                        message.rowId = cursor.getInt(0);
                        message.id = cursor.getString(1);
                        message.localId = cursor.getString(2);
                        message.conversationLocalId = cursor.getString(3);
                        message.conversationId = cursor.getString(4);
                        message.senderId = cursor.getString(5);
                        message.sendTime = cursor.getLong(6);
                        message.setCreatedAt(cursor.getLong(7));
                        message.updateAt = cursor.getLong(8);
                        Message.State messageState = Message.State.INITIALIZE;
                        // Stored state values 0 to 4 map to INITIALIZE through READ, and any other
                        // value keeps INITIALIZE.
                        switch (cursor.getInt(9)) {
                            case 0:
                                messageState = Message.State.INITIALIZE;
                                break;
                            case 1:
                                messageState = Message.State.SENDING;
                                break;
                            case 2:
                                messageState = Message.State.SENT;
                                break;
                            case 3:
                                messageState = Message.State.DELIVERED;
                                break;
                            case 4:
                                messageState = Message.State.READ;
                                break;
                            default:
                                break;
                        }
                        message.setState(messageState);
                        message.setType(cursor.getInt(10));
                        message.setFilePath(cursor.getString(11));
                        message.thumbnail = cursor.getString(12);
                        message.setLatitude(cursor.getDouble(13));
                        message.setLongitude(cursor.getDouble(14));
                        message.setAddress(cursor.getString(15));
                        message.sequence = cursor.getLong(16);
                        message.msgType = cursor.getInt(17);
                        message.text = cursor.getString(18);
                        message.fileUrl = cursor.getString(19);
                        message.thumbnailUrl = cursor.getString(20);
                        message.setDuration(cursor.getInt(21));
                        message.imageRatio = cursor.getFloat(22);
                        message.setContact(cursor.getString(23));
                        message.fileName = cursor.getString(24);
                        message.fileLength = cursor.getLong(25);
                        message.clientId = cursor.getString(26);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    ChangeEventListenter listener = client.changeEventListener;
                    // The listener gets an UPDATE carrying the reloaded row, with the state as
                    // stored after the update above.
                    if (listener != null && message != null) {
                        listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }

                } catch (JSONException e) {
                    // A missing field is only logged. If it happens after the database writes,
                    // those writes remain.
                    e.printStackTrace();
                }
            }
        });
    }
}
