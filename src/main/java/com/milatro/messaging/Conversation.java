/*
 * Holds one conversation's locally known summary (ids, kind flags, last-message preview, unread
 * count, participants) and turns actions on it into database work and server requests through a
 * MilatroClient. Server-bound operations take a fresh id from CommonState.lastRequestId under
 * CommonState.lock, park the caller's listener under that id in CommonState.statusListeners or
 * client.callbacks, and then send the request, so replies are matched to listeners by id
 * elsewhere. sendMessage writes the message and the new summary to ChatDatabase before sending,
 * and getLocalMessages reads only the database. delete, sendMessage and the message loaders run on
 * client.executor; participant changes, message deletion and renaming run on the calling thread.
 */
package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.storage.ChatDatabase;
import com.milatro.storage.MessageOrderComparator;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.common.FileUploadTask;
import com.milatro.common.ImageUtils;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class Conversation implements MilatroObject, Serializable {

    public static final int STATE_LEFT = 1;

    /**
     * Both identifiers are copied into every Message that sendMessage prepares: localId becomes
     * its conversationLocalId and conversationId its conversationId.
     */
    public String localId;
    public String conversationId;
    /**
     * Matched against the user_id column when this conversation's messages or its conversations
     * row are read or updated here, and stamped on each sent Message.
     */
    public String clientId;
    public int flags;
    public int kind;
    public boolean group;
    public boolean distinct;
    public String lastMessageText;
    public long updateAt;
    public String creator;
    public String name;

    /**
     * lastMsgType, lastMsgSender and lastTimeNewMsg, like updateAt and lastMessageText, are
     * refreshed by sendMessage and written back to the conversations row.
     */
    public int lastMsgType;
    public String lastMsgSender;
    public long lastTimeNewMsg;
    /**
     * Snapshot of the unread count; Message.markAsRead lowers total_unread in the database and
     * announces a freshly read Conversation instead of changing this field.
     */
    public int totalUnread;
    /**
     * May be null; getParticipants and addParticipant both handle that case.
     */
    public List<User> participants;
    public int state;

    /**
     * Floor for the sequence sent when a non-group conversation is deleted: delete sends whichever
     * is larger of this and the highest stored message sequence.
     */
    public long lastSequence;
    public int rowId;

    public String getName() {
        return name;
    }

    /**
     * When the list is null, a new empty list is returned on each call and is not stored, so items
     * added to it are lost; addParticipant is the way to add locally.
     */
    public List<User> getParticipants() {
        if (participants == null) {
            return new ArrayList<>();
        }
        return participants;
    }

    /**
     * Creates the list on first use. It changes only this object; addParticipants is the call that
     * sends a request to the server.
     */
    public final void addParticipant(User u) {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(u);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public String getId() {
        return conversationId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public String getText() {
        return lastMessageText;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public String getCreator() {
        return creator;
    }

    public int getState() {
        return state;
    }

    /**
     * Group conversations are deleted only from the local database, under client.getUserId(), and
     * the listener is called at once on the executor thread. Other conversations are deleted by a
     * server request carrying the newest known sequence, and the listener waits in
     * CommonState.statusListeners for the reply. Throws MilatroException at once when client is
     * null, as do the other client-taking methods here.
     */
    public void delete(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (group) {
                    ChatDatabase.getInstance(client.context).deleteConversation(conversationId, client.getUserId());
                    listener.onSuccess();
                } else {
                    ChatDatabase database = ChatDatabase.getInstance(client.context);
                    // Stays 0 when no message of this conversation is stored.
                    long sequence = 0L;
                    Cursor cursor = database.readableDb.rawQuery(
                            "SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1",
                            new String[]{conversationId, clientId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            sequence = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Example: the newest stored message has sequence 40 and lastSequence is 45,
                    // so 45 is sent; with 50 stored and lastSequence 45, 50 is sent.
                    if (sequence < lastSequence) {
                        sequence = lastSequence;
                    }
                    int requestId;
                    // The increment happens under the shared lock, so concurrent callers never get
                    // the same request id.
                    synchronized (CommonState.lock) {
                        requestId = ++CommonState.lastRequestId;
                    }
                    // The listener is registered before the packet goes out, so a reply cannot
                    // arrive before its listener can be found.
                    CommonState.statusListeners.put(requestId, listener);
                    Packet packet = new Packet(MessageType.CHAT_DELETE_CONVERSATION);
                    packet.putValue("requestId", requestId);
                    packet.putValue("seq", sequence);
                    packet.putValue("convId", conversationId);
                    // With no packetSender nothing is sent, and the listener stays registered
                    // without being called here.
                    if (client.packetSender != null) {
                        client.packetSender.send(packet);
                    }
                }
            }
        });
    }

    /**
     * Stamps the message with this conversation's ids, the sender, a device-based local id and the
     * current time, sets it to SENDING, derives a preview text from its type, and for photos
     * rewrites the image file. The message is then inserted locally and announced as an INSERT.
     * This conversation's summary is updated in memory and in the conversations row and announced
     * as an UPDATE. Only then is the message sent: media through a FileUploadTask, everything else
     * through EventRequests.sendMessageRequest. The listener is answered later through
     * CommonState.statusListeners.
     */
    public void sendMessage(final MilatroClient client, final Message message, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                message.clientId = clientId;
                message.conversationId = conversationId;
                message.conversationLocalId = localId;
                message.setState(Message.State.SENDING);
                // The local id is the device id, "-message-" and the current milliseconds. For
                // example, device id "abc" at 12345 gives "abc-message-12345".
                message.localId = client.deviceId + "-message-" + System.currentTimeMillis();
                message.senderId = client.getUserId();
                message.sendTime = System.currentTimeMillis();
                message.setCreatedAt(System.currentTimeMillis());
                // The default preview is the message's own text; the cases below replace it with a
                // label or a file name, while TYPE_TEXT, TYPE_LINK and any other unlisted type
                // keep the text.
                lastMessageText = message.getText();
                switch (message.getType()) {
                    case Message.TYPE_PHOTO: // image message
                        lastMessageText = "Photo";
                        String filePath = message.getFilePath();
                        float ratio = ImageUtils.getImageAspectRatio(filePath);
                        int width, height;
                        // The longest side becomes 512 pixels and the aspect ratio is kept, with
                        // smaller images enlarged as well. Example: ratio 1.5 gives width 512 and
                        // height (int)(512 / 1.5) = 341; ratio 0.5 gives height 512 and width 256;
                        // a square image, ratio 1, takes the else branch and becomes 512 by 512.
                        if (ratio > 1) {
                            width = 512;
                            height = (int) (width / ratio);
                        } else {
                            height = 512;
                            width = (int) (height * ratio);
                        }
                        // The source file is overwritten in place with the scaled and EXIF-rotated
                        // PNG, unless it cannot be decoded. The ratio and thumbnail below are
                        // therefore read from the rewritten file, after any rotation has swapped
                        // the sides.
                        Bitmap resizeBitmap = BitmapFactory.decodeFile(filePath);
                        if (resizeBitmap != null) {
                            resizeBitmap = Bitmap.createScaledBitmap(resizeBitmap, width, height, true);
                            resizeBitmap = ImageUtils.rotateBitmapByExif(resizeBitmap, filePath);
                            // PNG is lossless, so Bitmap.compress ignores the quality value 100;
                            // the PNG keeps the original path and name whatever its extension.
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(filePath);
                                resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        message.imageRatio = ImageUtils.getImageAspectRatio(message.getFilePath());
                        message.thumbnail = ImageUtils.createThumbnailFile(client.context, message.getFilePath(), Message.TYPE_PHOTO);
                        break;
                    case Message.TYPE_AUDIO: // audio message
                        lastMessageText = "Audio";
                        break;
                    case Message.TYPE_VIDEO: // video message
                        lastMessageText = "Video";
                        // The video file itself is not an image, so the ratio is taken from the
                        // thumbnail created on the line above, which must run first.
                        message.thumbnail = ImageUtils.createThumbnailFile(client.context, message.getFilePath(), Message.TYPE_VIDEO);
                        message.imageRatio = ImageUtils.getImageAspectRatio(message.getThumbnail());
                        break;
                    case Message.TYPE_LOCATION: // location message
                        lastMessageText = "Location";
                        break;
                    case Message.TYPE_FILE: // file message
                        // The preview and the file name are the last path segment, for example
                        // "/sdcard/docs/report.pdf" gives "report.pdf"; File.length returns 0 when
                        // the file does not exist.
                        String[] fileNameSplit = message.getFilePath().split("/");
                        lastMessageText = fileNameSplit[(fileNameSplit.length - 1)];
                        message.fileName = lastMessageText;
                        message.fileLength = new File(message.getFilePath()).length();
                        break;
                    case Message.TYPE_CONTACT: // contact message
                        lastMessageText = "Contact";
                        break;
                }
                // The stored and sent text becomes the preview, so a photo message carries "Photo"
                // in place of any text it had.
                message.text = lastMessageText;
                // The message is stored in SENDING state before any network work, so it is visible
                // locally before the server has seen it.
                ChatDatabase.getInstance(client.context).insertMessage(message);
                ChangeEventListenter changeEventListenter = client.changeEventListener;
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }
                lastMsgType = message.getType();
                lastMsgSender = message.getSenderId();
                // One timestamp feeds both updateAt and lastTimeNewMsg, so the two are equal after
                // a send.
                updateAt = System.currentTimeMillis();
                lastTimeNewMsg = updateAt;
                ContentValues values = new ContentValues();
                values.put("last_update_time", Conversation.this.getUpdateAt());
                values.put("last_message_text", Conversation.this.getText());
                values.put("last_sender_id", Conversation.this.getLastMsgSender());
                values.put("last_message_type", Conversation.this.getLastMsgType());
                values.put("last_time_new_message", Conversation.this.getLastTimeNewMsg());
                // Only the five summary columns are updated, in the row matching this conversation
                // id and clientId; if no row matches, nothing is written.
                ChatDatabase.getInstance(client.context).writableDb.update("conversations", values,
                        "conversation_id = ? AND user_id = ?",
                        new String[]{String.valueOf(Conversation.this.getId()), clientId});
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, Conversation.this));
                }
                int requestId;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                CommonState.statusListeners.put(requestId, listener);
                int type = message.getType();
                // Photo, audio, video and file messages are handed to a FileUploadTask with the
                // same request id; every other type goes straight to
                // EventRequests.sendMessageRequest.
                if (type == Message.TYPE_PHOTO || type == Message.TYPE_AUDIO || type == Message.TYPE_VIDEO || type == Message.TYPE_FILE) {
                    FileUploadTask task = new FileUploadTask(client, requestId, message);
                    // executeOnExecutor exists only from HONEYCOMB on, and there it lets several
                    // uploads run at once, because execute on those versions runs tasks one after
                    // another.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                } else {
                    EventRequests.sendMessageRequest(client, requestId, message);
                }
            }
        });
    }

    /**
     * Reads up to count of this conversation's newest stored messages by server_created_at,
     * without contacting the server. Each row is rebuilt into a Message, the list is sorted with
     * MessageOrderComparator and passed to the listener on the executor thread; no rows give an
     * empty list.
     */
    public void getLocalMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase database = ChatDatabase.getInstance(client.context);
                List<Message> msgList = new ArrayList<>();
                Cursor cursor = database.readableDb.rawQuery(
                        "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?",
                        new String[]{conversationId, clientId, String.valueOf(count)});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        // Columns are read by position from SELECT *, so this mapping depends on
                        // the exact column order of the messages table; adding or moving a column
                        // there shifts every index below.
                        message.rowId = cursor.getInt(0);
                        message.id = cursor.getString(1);
                        message.localId = cursor.getString(2);
                        message.conversationLocalId = cursor.getString(3);
                        message.conversationId = cursor.getString(4);
                        message.senderId = cursor.getString(5);
                        message.sendTime = cursor.getLong(6);
                        message.setCreatedAt(cursor.getLong(7));
                        message.updateAt = cursor.getLong(8);
                        Message.State state = Message.State.INITIALIZE;
                        // Codes 0 to 4 match the State values; any other code leaves the state
                        // INITIALIZE.
                        switch (cursor.getInt(9)) {
                            case 0:
                                state = Message.State.INITIALIZE;
                                break;
                            case 1:
                                state = Message.State.SENDING;
                                break;
                            case 2:
                                state = Message.State.SENT;
                                break;
                            case 3:
                                state = Message.State.DELIVERED;
                                break;
                            case 4:
                                state = Message.State.READ;
                                break;
                            default:
                                break;
                        }
                        message.setState(state);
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
                        msgList.add(message);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The DESC query only chooses which rows are returned; their final order is the
                // one MessageOrderComparator gives.
                Collections.sort(msgList, new MessageOrderComparator(database));
                listener.onSuccess(msgList);
            }
        });
    }

    /**
     * Asks the server, not the database, for the newest count messages: the sequence range is 0 to
     * Long.MAX_VALUE in descending order. The listener waits in client.callbacks under the request
     * id for the result.
     */
    public void getLastMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                client.callbacks.put(requestId, listener);
                EventRequests.loadMessagesRequest(requestId, client, conversationId, 0, Long.MAX_VALUE, count, "DESC");
            }
        });
    }

    /**
     * Same request as getLastMessages, but with sequence as the lower bound and ascending order,
     * so it pages forward from a known message.
     */
    public void getMessagesAfter(final MilatroClient client, final long sequence, final int count, final CallbackListener<List<Message>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                client.callbacks.put(requestId, listener);
                EventRequests.loadMessagesRequest(requestId, client, conversationId, sequence, Long.MAX_VALUE, count, "ASC");
            }
        });
    }

    /**
     * Pages backward: sequence becomes the upper bound and 0 the lower, in descending order.
     */
    public void getMessagesBefore(final MilatroClient client, final long sequence, final int count, final CallbackListener<List<Message>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                client.callbacks.put(requestId, listener);
                EventRequests.loadMessagesRequest(requestId, client, conversationId, 0, sequence, count, "DESC");
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread against the local database.
     */
    public Message getLastMessage(Context c) {
        return ChatDatabase.getInstance(c).getLastMessage(conversationId, clientId);
    }

    /**
     * Sends the user ids from userList to the server and leaves the local participants list
     * unchanged. An empty list sends an empty userIds array.
     */
    public void addParticipants(final MilatroClient client, final List<User> userList, final CallbackListener<List<User>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        client.callbacks.put(requestId, listener);
        Packet packet = new Packet(MessageType.ADD_PARTICIPANTS);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", conversationId);
        JSONArray userIds = new JSONArray();
        for (int index = 0; index < userList.size(); index++) {
            userIds.put(userList.get(index).getUserId());
        }
        packet.putValue("userIds", userIds);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Mirror of addParticipants using REMOVE_PARTICIPANTS; it also leaves the local participants
     * list untouched.
     */
    public void removeParticipants(final MilatroClient client, final List<User> userList, final CallbackListener<List<User>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        client.callbacks.put(requestId, listener);
        Packet packet = new Packet(MessageType.REMOVE_PARTICIPANTS);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", conversationId);
        JSONArray userIds = new JSONArray();
        for (int index = 0; index < userList.size(); index++) {
            userIds.put(userList.get(index).getUserId());
        }
        packet.putValue("userIds", userIds);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Sends the getId() value of each message, not its localId, and changes no local rows; the
     * listener waits in CommonState.statusListeners for the reply.
     */
    public void deleteMessages(final MilatroClient client, final List<Message> messages, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        Packet packet = new Packet(MessageType.DELETE_MESSAGES);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", conversationId);
        JSONArray messageIds = new JSONArray();
        for (int index = 0; index < messages.size(); index++) {
            messageIds.put(messages.get(index).getId());
        }
        packet.putValue("messageIds", messageIds);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * name is stored on this object before the request is sent, even when it is null, while a null
     * name or imageURL is simply left out of the packet. The object itself is kept in
     * CommonState.requestObjects under the same request id as its listener.
     */
    public void updateConversation(final MilatroClient client, final String name, final String imageURL, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        this.name = name;
        CommonState.requestObjects.put(requestId, this);
        Packet packet = new Packet(MessageType.UPDATE_CONVERSATION);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", conversationId);
        if (name != null) {
            packet.putValue("groupName", name);
        }
        if (imageURL != null) {
            packet.putValue("imageUrl", imageURL);
        }
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }
}
