/*
 * Carries one chat message: its local and stored ids, conversation links, timestamps, delivery
 * State, content type code and the payload for each type (text, file path and URLs, thumbnail,
 * location, duration, contact, file name and size). Conversation.sendMessage fills in the
 * identifying fields before storing and sending, and Conversation.getLocalMessages rebuilds
 * instances from database rows. markAsRead reports the read, then lowers the conversation's stored
 * unread count and updates stored message states.
 */
package com.milatro.messaging;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.storage.ChatDatabase;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.io.Serializable;

public class Message implements MilatroObject, Serializable {

    /**
     * Content type codes kept in the private type field and stored in the messages table;
     * Conversation.sendMessage branches on them to build previews and to choose between upload and
     * direct send.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_FILE = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_CREATE_CONVERSATION = 7;
    public static final int TYPE_RENAME_CONVERSATION = 8;
    public static final int TYPE_LOCATION = 9;
    public static final int TYPE_CONTACT = 10;

    public static final int TYPE_NOTIFICATION = 100;
    public static final int TYPE_TEMP_DATE = 1000;

    /**
     * Values for the public msgType field, which starts at 0, the same as MESSAGE_TYPE_SEND.
     */
    public static final int MESSAGE_TYPE_SEND = 0;
    public static final int MESSAGE_TYPE_RECEIVE = 1;

    /**
     * localId is built on the device by Conversation.sendMessage; id is the other identifier, the
     * one Conversation.deleteMessages sends.
     */
    public String localId;
    public String id;
    public String conversationLocalId;
    public String conversationId;
    public String senderId;
    public long sendTime;
    private long createdAt;
    public long updateAt;

    private State state = State.INITIALIZE;
    /**
     * markAsRead treats 0 as undefined and refuses to report.
     */
    public long sequence;

    private int type;
    public String text;
    public String thumbnail;

    private String filePath;
    private double latitude;
    private double longitude;
    private String address;
    public int msgType = 0;
    public String fileUrl;
    public String thumbnailUrl;
    private int duration;
    public float imageRatio;
    private String contact;

    public String fileName;
    public long fileLength;

    public String clientId;
    public int rowId;

    /**
     * Leaves type at 0, which matches no TYPE_ constant, and sendTime at 0;
     * Conversation.getLocalMessages uses it and then sets each field from a row.
     */
    public Message() {
        state = State.INITIALIZE;
    }

    /**
     * The sendTime set here is replaced by Conversation.sendMessage when the message is sent.
     */
    public Message(int type) {
        state = State.INITIALIZE;
        sendTime = System.currentTimeMillis();
        this.type = type;
    }

    public Message(String text) {
        this(TYPE_TEXT);
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    public String getSenderId() {
        return senderId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getSequence() {
        return sequence;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Without a conversation id or a sequence, the listener's onError is called at once on the
     * caller's thread and nothing is sent. Otherwise, on client.executor, the read report goes out
     * first. Then, if client.getUserId() is not null, the stored unread count is lowered by the
     * number of messages up to this sequence still below READ, an UPDATE is announced with the
     * conversation re-read from the database, and the stored message states are updated.
     */
    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        if (conversationId == null || sequence == 0) {
            listener.onError(new MilatroError(-1, "Conversation's id is null or message sequence is undefined."));
        } else {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (CommonState.lock) {
                        requestId = ++CommonState.lastRequestId;
                    }
                    CommonState.statusListeners.put(requestId, listener);
                    EventRequests.messageReportRequest(client, requestId, Message.this, 2);
                    String userId = client.getUserId();
                    if (userId == null) {
                        return;
                    }
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.context);
                    // messages of this conversation up to this one that are not read yet
                    Cursor cursor = chatDb.readableDb.rawQuery(
                            "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence <= ? AND state < ?",
                            new String[]{conversationId, userId, String.valueOf(sequence), String.valueOf(State.READ.getValue())});
                    // Only the row count is used. Example: stored messages with sequences 5, 6 and
                    // 7 in states SENT, DELIVERED and READ; marking sequence 7 gives count 2, so
                    // total_unread drops by 2.
                    int count = cursor != null ? cursor.getCount() : 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (count > 0) {
                        chatDb.writableDb.execSQL(
                                "UPDATE conversations SET total_unread = (total_unread - ?) WHERE conversation_id = ? AND user_id = ?",
                                new String[]{String.valueOf(count), conversationId, client.getUserId()});
                        Conversation c = chatDb.getConversation(conversationId, userId);
                        if (c != null) {
                            ChangeEventListenter changeEventListenter = client.changeEventListener;
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, c));
                            }
                        }
                    }
                    // Runs whether or not any rows were counted.
                    chatDb.updateMessageState(2, sequence, conversationId, userId, msgType);
                }
            });
        }
    }

    /**
     * The codes are stored in the state column, rebuilt by Conversation.getLocalMessages and
     * compared with < in markAsRead, so they must keep rising from INITIALIZE to READ.
     */
    public enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        private final short value;

        private State(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }
    }
}
