/*
 * Keeps the chat client's local SQLite store of conversations, messages, participants, users and
 * chat requests. Conversations, messages and chat requests are keyed by a server id paired with
 * the client's own user id in the user_id column. Callers get one shared instance through
 * getInstance, whose constructor opens the writable and readable handles once; every method after
 * that reuses those two fields. Inserts into tables with a UNIQUE key return -1 when the key is
 * already stored. Reads map cursor columns by position, so their indexes depend on the column
 * order fixed in onCreate and onUpgrade.
 */
package com.milatro.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldV, so each
     * raise needs a matching step there.
     */
    private static final int VERSION = 2;
    /**
     * Opened once in the constructor; every write in this class goes through it.
     */
    public SQLiteDatabase writableDb;
    /**
     * Opened once in the constructor; every query in this class goes through it.
     */
    public SQLiteDatabase readableDb;
    /**
     * volatile, so a thread that sees a non-null value on the unlocked path of getInstance also
     * sees a fully built object.
     */
    private static volatile ChatDatabase instance = null;
    /**
     * Guards only the creation of instance.
     */
    private static Object lock = new Object();

    private ChatDatabase(Context context) {
        // The file name is the package name followed directly by "com.milatro.db", with no
        // separator.
        super(context, context.getPackageName() + "com.milatro.db", null, VERSION);
        // Opening the handles here makes the first getInstance call create or upgrade the file,
        // running onCreate or onUpgrade on the calling thread.
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass. The second null check inside the lock stops two threads that both saw
     * null from each building a helper.
     */
    public static ChatDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ChatDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when no database file exists, so it builds the version-2 schema directly,
     * last_sequence included; onUpgrade must bring older files to the same shape.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes positions 0 to 17 that getConversation reads;
        // UNIQUE(conversation_id,user_id) allows one row per conversation per client.
        String conv_table = "CREATE TABLE IF NOT EXISTS conversations (id INTEGER PRIMARY KEY," +
                "local_id TEXT," +
                "conversation_id TEXT," +
                "name TEXT," +
                "is_group INTEGER DEFAULT 0," +
                "is_distinct INTEGER DEFAULT 0," +
                "user_id TEXT," + // userId of client
                "last_update_time INTEGER," +
                "last_message_text TEXT," +
                "last_sender_id TEXT," +
                "last_message_type INTEGER," +
                "total_unread INTEGER," +
                "creator TEXT," +
                "last_time_new_message INTEGER," +
                "last_message_state INTEGER," +
                "type INTEGER," +
                "state INTEGER," +
                "last_sequence INTEGER," +
                "UNIQUE(conversation_id,user_id))";

        // Positions 0 to 26 are read by getMessage and getLastMessage. UNIQUE(message_id,user_id)
        // allows one row per server message per client, and because SQLite treats NULLs as
        // distinct, rows whose message_id is null never collide.
        String message_table = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "local_id TEXT," +
                "conv_local_id TEXT," +
                "conversation_id TEXT," +
                "author TEXT," +
                "create_at INTEGER," +
                "server_created_at INTEGER," +
                "update_at INTEGER," +
                "state INTEGER," +
                "type INTEGER," +
                "file_path TEXT," +
                "thumbnail TEXT," +
                "latitude REAL," +
                "longitude REAL," +
                "address TEXT," +
                "sequence INTEGER," +
                "message_type INTEGER," +
                "text TEXT," +
                "file_url TEXT," +
                "thumbnail_url TEXT," +
                "duration INTEGER," +
                "ratio REAL," +
                "contact TEXT," +
                "file_name TEXT," +
                "file_length INTEGER," +
                "user_id TEXT, " +
                "UNIQUE(message_id,user_id))";

        // No UNIQUE key and no client column: the same conversation_id and user_id pair can be
        // stored more than once, and the rows are not tied to one client.
        String participant_table = "CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "user_id TEXT," +
                "last_msg_received_seq INTEGER," + // equal to seq of last msg which participant received.
                "last_msg_seen_seq INTEGER )";// equal to seq of last msg which participant had seen.

        // user_id is UNIQUE, so insertUser for a known id returns -1 and changes go through
        // updateUser; getUser reads full_name at 2 and avatar at 3.
        String user_table = "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY," +
                "user_id TEXT UNIQUE," +
                "full_name TEXT," +
                "avatar TEXT)";

        // getChatRequest reads columns 0 to 7 in this order; the row id also serves as the request
        // id that updateChatRequest matches on.
        String sqlCreateRequestTable = "CREATE TABLE IF NOT EXISTS chatRequest(id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "state INTEGER," +
                "name TEXT," +
                "created_at INTEGER," +
                "updated_at INTEGER," +
                "user_id TEXT," + // userId of client
                "customer_Id TEXT, " + // customerId of user
                "UNIQUE(conversation_id,user_id))";

        db.execSQL(conv_table);
        db.execSQL(message_table);
        db.execSQL(participant_table);
        db.execSQL(user_table);
        db.execSQL(sqlCreateRequestTable);
        // These have no IF NOT EXISTS, so they succeed only where the indexes are absent, which
        // holds because onCreate runs on a new file.
        db.execSQL("CREATE INDEX conv_id_index ON conversations(conversation_id)");
        db.execSQL("CREATE INDEX author_index ON messages(author)");
        db.execSQL("CREATE INDEX par_conv_id_index ON participants(conversation_id)");
        db.execSQL("CREATE INDEX request_index ON chatRequest(conversation_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // The only step is 1 to 2. A version-1 file gains last_sequence, so it ends up with the
        // same columns as a file built by onCreate.
        if (oldV == 1) {
            if (newV >= 2) {
                // ADD COLUMN appends, so last_sequence lands at position 17, where getConversation
                // reads it.
                String upgradeSql = "ALTER TABLE conversations ADD COLUMN last_sequence INTEGER";
                db.execSQL(upgradeSql);
            }
        }
    }

    /**
     * Writes a new row for the conversation under its client id and returns the SQLite row id, or
     * -1 when the insert fails, for example when the pair is already stored. last_time_new_message
     * and last_message_state are left NULL.
     */
    public long insertConversation(Conversation conv) {
        ContentValues values = new ContentValues();
        // Written as given here; updateConversation skips it when empty.
        values.put("local_id", conv.getLocalId());
        values.put("conversation_id", conv.getId());
        values.put("name", conv.getName());
        // Booleans are stored as 1 and 0, matching the == 1 checks in getConversation.
        if (conv.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }

        if (conv.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }

        values.put("user_id", conv.getClientId());
        values.put("last_update_time", conv.getUpdateAt());
        values.put("last_message_text", conv.getText());
        values.put("last_sender_id", conv.getLastMsgSender());
        values.put("last_message_type", conv.getLastMsgType());
        values.put("total_unread", conv.getTotalUnread());
        values.put("creator", conv.getCreator());
        // flags goes into the type column, which getConversation reads back from position 15 into
        // flags.
        values.put("type", conv.flags);
        values.put("state", conv.getState());
        values.put("last_sequence", conv.lastSequence);

        return writableDb.insert("conversations", null, values);
    }

    /**
     * Rewrites the row whose primary key equals conv.rowId, so conv must carry a stored row id, as
     * getConversation sets it. Returns the number of rows changed, 0 when no row has that id.
     */
    public long updateConversation(Conversation conv) {
        ContentValues values = new ContentValues();
        String localId = conv.getLocalId();
        // A null or empty local id keeps the stored one instead of blanking it; creator below
        // follows the same rule.
        if (localId != null && localId.length() > 0) {
            values.put("local_id", conv.getLocalId());
        }
        values.put("conversation_id", conv.getId());
        values.put("name", conv.getName());
        if (conv.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }

        if (conv.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }

        values.put("user_id", conv.getClientId());
        values.put("last_update_time", conv.getUpdateAt());
        values.put("last_message_text", conv.getText());
        values.put("last_sender_id", conv.getLastMsgSender());
        values.put("last_message_type", conv.getLastMsgType());
        values.put("total_unread", conv.getTotalUnread());
        String creator = conv.getCreator();
        if (creator != null && creator.length() > 0) {
            values.put("creator", creator);
        }
        values.put("last_time_new_message", conv.getLastTimeNewMsg());
        values.put("state", conv.getState());
        values.put("type", conv.flags);
        values.put("last_sequence", conv.lastSequence);

        return writableDb.update("conversations", values, "id = ? ", new String[]{String.valueOf(conv.rowId)});
    }

    /**
     * Loads one conversation of the given client with its participants in a single query. Each
     * participant produces one joined row, so the conversation columns repeat and are mapped only
     * from the first row. Returns null when the client has no row for convId.
     */
    public Conversation getConversation(String convId, String clientId) {
        Conversation conv = null;

        // Participants are matched on conversation_id alone, so they are not filtered by client.
        // The LEFT JOIN keeps participants that have no users row, giving them null name and
        // avatar.
        String participantSubquery = "SELECT participants.conversation_id,participants.user_id,users.* FROM participants " +
                "LEFT JOIN users ON participants.user_id = users.user_id";

        // Result columns: 0 to 17 come from conversations, 18 is members.conversation_id, 19 the
        // participant's user_id, and 20 to 23 are users.id, users.user_id, full_name and avatar.
        // The outer LEFT JOIN still yields one row, with null member columns, when there are no
        // participants.
        String query = "SELECT conversations.*,members.* FROM conversations " +
                "LEFT JOIN (" + participantSubquery + ") AS members ON " +
                "conversations.conversation_id = members.conversation_id " +
                " WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";

        Cursor cursor = readableDb.rawQuery(query, new String[]{convId, clientId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                List<User> participants = new ArrayList<>();
                do {
                    // Example: participants b and a give two rows ordered a, b; the first row
                    // builds conv and adds a, the second only adds b through addParticipant.
                    if (conv == null) {
                        // get conversation info when cursor move to first
                        conv = new Conversation();
                        conv.rowId = cursor.getInt(0);
                        conv.localId = cursor.getString(1);
                        conv.conversationId = cursor.getString(2);
                        conv.name = cursor.getString(3);
                        int group = cursor.getInt(4);
                        if (group == 1) {
                            conv.group = true;
                        } else {
                            conv.group = false;
                        }
                        int distinct = cursor.getInt(5);
                        if (distinct == 1) {
                            conv.distinct = true;
                        } else {
                            conv.distinct = false;
                        }
                        conv.clientId = cursor.getString(6);
                        conv.updateAt = cursor.getLong(7);
                        conv.lastMessageText = cursor.getString(8);
                        conv.lastMsgSender = cursor.getString(9);
                        conv.lastMsgType = cursor.getInt(10);
                        conv.totalUnread = cursor.getInt(11);
                        conv.creator = cursor.getString(12);
                        conv.lastTimeNewMsg = cursor.getLong(13);
                        conv.kind = cursor.getInt(14);
                        // Position 15 is the type column, which insertConversation and
                        // updateConversation fill from flags.
                        conv.flags = cursor.getInt(15);
                        conv.state = cursor.getInt(16);
                        conv.lastSequence = cursor.getInt(17);
                        // get participant info when cursor move to first
                        String participantId = cursor.getString(19);
                        // Null here means the LEFT JOIN found no participant, so conv.participants
                        // is not set.
                        if (participantId != null) {
                            User participant = new User(participantId);
                            participant.setName(cursor.getString(22));
                            participant.setAvatarUrl(cursor.getString(23));

                            participants.add(participant);
                            conv.participants = participants;
                        }
                    } else {
                        // get participant info when conversation has more than one participant
                        String participantId = cursor.getString(19);
                        if (participantId != null) {
                            User participant = new User(participantId);
                            participant.setName(cursor.getString(22));
                            participant.setAvatarUrl(cursor.getString(23));

                            conv.addParticipant(participant);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) cursor.close();
        }
        return conv;
    }

    /**
     * Removes only this client's conversations row; messages and participants rows with the same
     * conversation_id are kept.
     */
    public void deleteConversation(String convId, String clientId) {
        String query = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        writableDb.execSQL(query, new String[]{convId, clientId});
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when this message_id is
     * already stored for the same client.
     */
    public long insertMessage(Message msg) {
        ContentValues values = new ContentValues();
        values.put("message_id", msg.getId());
        values.put("local_id", msg.getLocalId());
        // conv_local_id is the column updateMessageConvLocalId later rewrites; conversation_id is
        // what updateMessageState and getLastMessage filter on.
        values.put("conv_local_id", msg.getConversationLocalId());
        values.put("conversation_id", msg.getConversationId());
        values.put("author", msg.getSenderId());
        // sendTime goes to create_at and getCreatedAt to server_created_at; getLastMessage orders
        // by the latter.
        values.put("create_at", msg.sendTime);
        values.put("server_created_at", msg.getCreatedAt());
        values.put("update_at", msg.getUpdateAt());
        // Stored as the state's numeric value, which getMessage turns back into the enum.
        values.put("state", msg.getState().getValue());
        values.put("type", msg.getType());
        values.put("thumbnail", msg.getThumbnail());
        values.put("latitude", msg.getLatitude());
        values.put("longitude", msg.getLongitude());
        values.put("address", msg.getAddress());
        values.put("sequence", msg.getSequence());
        values.put("text", msg.getText());
        values.put("message_type", msg.getMsgType());
        values.put("file_path", msg.getFilePath());
        values.put("file_url", msg.getFileUrl());
        values.put("thumbnail_url", msg.getThumbnailUrl());
        values.put("duration", msg.getDuration());
        values.put("ratio", msg.getImageRatio());
        values.put("contact", msg.getContact());
        values.put("file_name", msg.getFileName());
        values.put("file_length", msg.getFileLength());

        values.put("user_id", msg.getClientId());

        return writableDb.insert("messages", null, values);
    }

    /**
     * Moves every message from one conversation local id to another, across all clients, since
     * user_id is not in the WHERE clause.
     */
    public void updateMessageConvLocalId(String oldLocalId, String newLocalId) {
        String query = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
        writableDb.execSQL(query, new String[]{newLocalId, oldLocalId});
    }

    /**
     * Changes only the three file columns of the message matched by its server id and client.
     */
    public void updateMessageFile(Message msg) {
        String query = "UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?";
        writableDb.execSQL(query, new String[]{msg.getFilePath(), msg.getThumbnail(), msg.getFileUrl(), msg.getId(), msg.getClientId()});
    }

    /**
     * Finds one message of the client by local_id or by server message_id, chosen by isLocalId,
     * and returns null when nothing matches. The positions follow the messages CREATE TABLE order,
     * so a new column must go at the end to keep these indexes valid.
     */
    public Message getMessage(String id, String userId, boolean isLocalId) {
        Message msg = null;
        String query;
        if (isLocalId) {
            query = "SELECT * FROM messages WHERE local_id = ? AND user_id = ?";
        } else {
            query = "SELECT * FROM messages WHERE message_id = ? AND user_id = ?";
        }
        Cursor cursor = readableDb.rawQuery(query, new String[]{id, userId});
        if (cursor != null && cursor.moveToFirst()) {
            msg = new Message();
            msg.rowId = cursor.getInt(0);
            msg.id = cursor.getString(1);
            msg.localId = cursor.getString(2);
            msg.conversationLocalId = cursor.getString(3);
            msg.conversationId = cursor.getString(4);
            msg.senderId = cursor.getString(5);
            msg.sendTime = cursor.getLong(6);
            msg.setCreatedAt(cursor.getLong(7));
            msg.updateAt = cursor.getLong(8);
            int stateValue = cursor.getInt(9);
            Message.State msgState = Message.State.INITIALIZE;
            // Stored values 0 to 4 map to the enum; any other value keeps the INITIALIZE default.
            switch (stateValue) {
                case 0:
                    msgState = Message.State.INITIALIZE;
                    break;
                case 1:
                    msgState = Message.State.SENDING;
                    break;
                case 2:
                    msgState = Message.State.SENT;
                    break;
                case 3:
                    msgState = Message.State.DELIVERED;
                    break;
                case 4:
                    msgState = Message.State.READ;
                    break;
            }
            msg.setState(msgState);
            msg.setType(cursor.getInt(10));
            msg.setFilePath(cursor.getString(11));
            msg.thumbnail = cursor.getString(12);
            msg.setLatitude(cursor.getDouble(13));
            msg.setLongitude(cursor.getDouble(14));
            msg.setAddress(cursor.getString(15));
            msg.sequence = cursor.getLong(16);
            msg.msgType = cursor.getInt(17);
            msg.text = cursor.getString(18);
            msg.fileUrl = cursor.getString(19);
            msg.thumbnailUrl = cursor.getString(20);
            msg.setDuration(cursor.getInt(21));
            msg.imageRatio = cursor.getFloat(22);
            msg.setContact(cursor.getString(23));
            msg.fileName = cursor.getString(24);
            msg.fileLength = cursor.getLong(25);
            msg.clientId = cursor.getString(26);
        }
        if (cursor != null) {
            cursor.close();
        }
        return msg;
    }

    // type 1 marks messages delivered, 2 marks them read
    public void updateMessageState(int type, long msgSeq, String convId, String clientId, int msgType) {
        // Any other type leaves state 0, so only rows with a stored state below 0 could change.
        short state = 0;
        if (type == 1) {
            state = Message.State.DELIVERED.getValue();
        } else if (type == 2) {
            state = Message.State.READ.getValue();
        }

        // Though bound as strings, the numbers compare numerically, because state and sequence
        // have INTEGER affinity in SQLite.
        String query = "UPDATE messages SET state = ? WHERE message_type = ? AND conversation_id = ?  AND user_id = ? AND sequence <= ? AND state < ?";
        writableDb.execSQL(query, new String[]{String.valueOf(state), String.valueOf(msgType), convId, clientId,
                String.valueOf(msgSeq), String.valueOf(state)});
    }

    /**
     * Returns the client's message in the conversation with the largest server_created_at, or null
     * when there is none. SQLite sorts NULL lowest, so rows without a server time come last. The
     * column mapping matches getMessage.
     */
    public Message getLastMessage(String id, String userId) {
        Message msg = null;
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
        Cursor cursor = readableDb.rawQuery(query, new String[]{id, userId});
        if (cursor != null && cursor.moveToFirst()) {
            msg = new Message();
            msg.rowId = cursor.getInt(0);
            msg.id = cursor.getString(1);
            msg.localId = cursor.getString(2);
            msg.conversationLocalId = cursor.getString(3);
            msg.conversationId = cursor.getString(4);
            msg.senderId = cursor.getString(5);
            msg.sendTime = cursor.getLong(6);
            msg.setCreatedAt(cursor.getLong(7));
            msg.updateAt = cursor.getLong(8);
            int stateValue = cursor.getInt(9);
            Message.State msgState = Message.State.INITIALIZE;
            switch (stateValue) {
                case 0:
                    msgState = Message.State.INITIALIZE;
                    break;
                case 1:
                    msgState = Message.State.SENDING;
                    break;
                case 2:
                    msgState = Message.State.SENT;
                    break;
                case 3:
                    msgState = Message.State.DELIVERED;
                    break;
                case 4:
                    msgState = Message.State.READ;
                    break;
            }
            msg.setState(msgState);
            msg.setType(cursor.getInt(10));
            msg.setFilePath(cursor.getString(11));
            msg.thumbnail = cursor.getString(12);
            msg.setLatitude(cursor.getDouble(13));
            msg.setLongitude(cursor.getDouble(14));
            msg.setAddress(cursor.getString(15));
            msg.sequence = cursor.getLong(16);
            msg.msgType = cursor.getInt(17);
            msg.text = cursor.getString(18);
            msg.fileUrl = cursor.getString(19);
            msg.thumbnailUrl = cursor.getString(20);
            msg.setDuration(cursor.getInt(21));
            msg.imageRatio = cursor.getFloat(22);
            msg.setContact(cursor.getString(23));
            msg.fileName = cursor.getString(24);
            msg.fileLength = cursor.getLong(25);
            msg.clientId = cursor.getString(26);
        }
        if (cursor != null) {
            cursor.close();
        }
        return msg;
    }

    /**
     * True when at least one row holds the pair.
     */
    public boolean hasParticipant(String convId, String userId) {
        String query = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        Cursor cursor = readableDb.rawQuery(query, new String[]{convId, userId});
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }

    /**
     * Adds one row with the given sequences. The table has no UNIQUE key, so calling this twice
     * for the same pair stores two rows.
     */
    public long insertParticipant(String convId, String userId, long receivedSeq, long seenSeq) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", receivedSeq);
        values.put("last_msg_seen_seq", seenSeq);
        return writableDb.insert("participants", null, values);
    }

    /**
     * Inserts one participant row per JSON entry in a single statement, taking each entry's "user"
     * string and setting both sequences to 0. Example: entries for users a and b build
     * VALUES(?,?,?,?),(?,?,?,?); with args {convId, a, 0, 0, convId, b, 0, 0}.
     */
    public void insertParticipants(String convId, JSONArray users) {
        String insertStr = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq) VALUES";
        final int size = users.length();
        String[] args = new String[size * 4];
        for (int i = 0; i < size; i++) {
            insertStr = insertStr + "(?,?,?,?)";
            // The last tuple ends the statement with a semicolon; the others are followed by a
            // comma.
            if (i == (size - 1)) {
                insertStr = insertStr + ";";
            } else {
                insertStr = insertStr + ",";
            }
            JSONObject user;
            try {
                user = users.getJSONObject(i);
                String userId = user.getString("user");
                // Entry i fills the four slots from i*4, in the column order named in insertStr.
                args[i * 4] = convId;
                args[(i * 4) + 1] = userId;
                args[(i * 4) + 2] = "0";
                args[(i * 4) + 3] = "0";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        writableDb.execSQL(insertStr, args);
    }

    /**
     * Overwrites both sequences as given, with no comparison to the stored values.
     */
    public void updateParticipantSeqs(String convId, String userId, long receivedSQ, long seenSQ) {
        String query = "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        writableDb.execSQL(query, new String[]{String.valueOf(receivedSQ), String.valueOf(seenSQ), convId, userId});
    }

    /**
     * Like updateParticipantSeqs, but last_msg_seen_seq is left unchanged.
     */
    public void updateReceivedSeq(String convId, String userId, long receivedSQ) {
        String query = "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        writableDb.execSQL(query, new String[]{String.valueOf(receivedSQ), convId, userId});
    }

    /**
     * Builds one placeholder per id and binds convId first, then the ids in array order. Example:
     * ids {x, y} give IN (?,?) and args {convId, x, y}.
     */
    public void deleteParticipants(String convId, String[] userIds) {
        String query = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";
        for (int i = 0; i < userIds.length; i++) {
            query += "?,";
        }
        // Drops the comma after the last placeholder.
        query = query.substring(0, query.length() - 1);
        query += ")";
        List<String> arr = new ArrayList<>();
        arr.add(convId);
        Collections.addAll(arr, userIds);
        String[] args = arr.toArray(new String[arr.size()]);
        writableDb.execSQL(query, args);
    }

    /**
     * Same pattern as deleteParticipants, with convId and clientId bound before the message ids.
     */
    public void deleteMessages(String convId, String clientId, String[] messageIds) {
        String query = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";
        for (int i = 0; i < messageIds.length; i++) {
            query += "?,";
        }
        query = query.substring(0, query.length() - 1);
        query += ")";

        List<String> arr = new ArrayList<>();
        arr.add(convId);
        arr.add(clientId);
        Collections.addAll(arr, messageIds);
        String[] args = arr.toArray(new String[arr.size()]);
        writableDb.execSQL(query, args);
    }

    /**
     * Returns the new row id, or -1 when user_id is already stored, because of its UNIQUE key.
     */
    public long insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());
        return writableDb.insert("users", null, values);
    }

    /**
     * Changes name and avatar of the row with this user_id; no row is created for an unknown user.
     */
    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());
        String whereClause = "user_id = ?";
        String whereArgs[] = {user.getUserId()};
        writableDb.update("users", values, whereClause, whereArgs);
    }

    /**
     * Returns null when no row exists; the User id comes from the argument, and name and avatar
     * from columns 2 and 3.
     */
    public User getUser(String userId) {
        User user = null;
        Cursor cursor = readableDb.rawQuery("SELECT * FROM users WHERE user_id = ? ", new String[]{userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(userId);
                user.setName(cursor.getString(2));
                user.setAvatarUrl(cursor.getString(3));
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Matches the row by its primary key, passed as the string request id; only state, name and
     * updated_at change.
     */
    public void updateChatRequest(ChatRequest request) {
        ContentValues values = new ContentValues();
        values.put("state", request.getState());
        values.put("name", request.getName());
        values.put("updated_at", request.getUpdatedAt());
        String whereClause = "id = ?";
        String[] whereArgs = {request.getId()};
        writableDb.update("chatRequest", values, whereClause, whereArgs);
    }

    /**
     * Returns null when no request exists for the pair; otherwise a second query attaches the
     * conversation's participants.
     */
    public ChatRequest getChatRequest(String convId, String userId) {
        ChatRequest request = null;
        Cursor cursor = readableDb.rawQuery("SELECT * FROM chatRequest WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                request = new ChatRequest();
                request.setId(cursor.getString(0));
                request.setConversationId(cursor.getString(1));
                request.setState(cursor.getInt(2));
                request.setName(cursor.getString(3));
                request.setCreatedAt(cursor.getLong(4));
                request.setUpdatedAt(cursor.getLong(5));
                request.setUserId(cursor.getString(6));
                request.setCustomerId(cursor.getString(7));
            }
            if (!cursor.isClosed()) cursor.close();
        }
        if (request != null) {
            // Participants are matched on conversation_id only; each User is built from users
            // columns 1 to 3, that is user_id, full_name and avatar.
            String query = "SELECT users.* FROM participants LEFT JOIN users " +
                    "ON participants.user_id = users.user_id WHERE conversation_id = ?";
            Cursor userCursor = readableDb.rawQuery(query, new String[]{convId});
            // With no participant rows, setParticipants is not called.
            if (userCursor != null && userCursor.moveToFirst()) {
                List<User> participants = new ArrayList<>();
                do {
                    User user = new User(userCursor.getString(1));
                    user.setName(userCursor.getString(2));
                    user.setAvatarUrl(userCursor.getString(3));
                    participants.add(user);
                } while (userCursor.moveToNext());
                userCursor.close();
                request.setParticipants(participants);
            } else if (userCursor != null) {
                userCursor.close();
            }
        }

        return request;
    }
}
