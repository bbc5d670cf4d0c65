/*
 * Keeps one socket connection to the chat and call server, with helpers for conversations, chat
 * requests, push tokens, custom messages and call signalling. Most public operations are posted to
 * a single-thread executor, so connect, disconnect, listener setup and conversation work run one
 * at a time in the order they were submitted. Each server request takes a fresh id from the shared
 * counter in CommonState under its lock. It stores the caller's listener under that id in
 * callbacks or CommonState.statusListeners, then hands a Packet to PacketSender or to an
 * EventRequests helper. Local reads join ChatDatabase tables and fold the joined rows into one
 * object per conversation. Because disconnect nulls the packet sender, requests that send directly
 * afterwards report an error to their listener at once.
 */
package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.milatro.call.MilatroCall;
import com.milatro.call.SignalMessage;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.common.FileDownloadTask;
import com.milatro.common.PreferenceStore;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.socket.ConnectionHandler;
import com.milatro.socket.HeartbeatThread;
import com.milatro.socket.PacketSender;
import com.milatro.socket.SocketThread;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;
import com.milatro.storage.ChatRequestUpdateComparator;
import com.milatro.storage.ConversationUpdateComparator;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Milatro Client
 */
public class MilatroClient {
    private ChatDatabase chatDatabase;
    /**
     * Written on the executor thread by setConnectionListener, so it changes only after earlier
     * queued tasks have run.
     */
    public MilatroConnectionListener connectionListener;
    public ChangeEventListenter changeEventListener;
    /**
     * Single-threaded, so tasks run strictly in submission order and never in parallel with one
     * another.
     */
    public final ScheduledExecutorService executor;
    /**
     * Built once in the constructor from the device id and the construction time, so each instance
     * gets its own value.
     */
    public String sessionId;
    public String userId;
    /**
     * Persisted in shared preferences, so every instance on the same install reuses the same id.
     */
    public String deviceId;
    public int projectId;
    /**
     * Replaced on every connect and set to null by disconnect.
     */
    public SocketThread socketThread;
    /**
     * Null after disconnect; the methods that send directly test for null and fail their listener
     * instead of sending.
     */
    public PacketSender packetSender;
    public HeartbeatThread heartbeatThread;
    /**
     * connect returns early while either this flag or connected is true, and clears it when
     * starting a thread throws.
     */
    public boolean connecting;
    public boolean connected;
    public String accessToken;
    public JSONObject projectInfo;
    public boolean reconnecting;
    /**
     * Host name of the Milatro server, used to connect, to reconnect and to verify its
     * certificate.
     */
    public String serverHost = "v1.milatro.com";
    /**
     * Address that FileUploadTask posts attachments to.
     */
    public String uploadUrl = "https://api.upload.example/v1/file/upload?uploadType=multipart";
    public Context context;
    public boolean initialized;
    public boolean roomConnected;
    /**
     * Calls indexed by integer id; cleared together with callsByCallId on disconnect.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByCallId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Packet> pendingPackets = new ConcurrentHashMap<>();
    /**
     * Per call id, a FIFO queue of every non-SDP signal handed to enqueueSignal.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<SignalMessage>> pendingSignals = new ConcurrentHashMap<>();
    /**
     * Per call id, only the most recent SDP signal; a newer one overwrites the older one.
     */
    public final ConcurrentHashMap<String, SignalMessage> sdpMessages = new ConcurrentHashMap<>();
    /**
     * Conversations created locally and sent to the server, keyed by their generated localId.
     */
    public final ConcurrentHashMap<String, Conversation> pendingConversations = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for a server answer, keyed by the request id taken from
     * CommonState.lastRequestId.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    /**
     * Static, so this one map is shared by every MilatroClient in the process.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Per instance, unlike rooms; emptied on disconnect.
     */
    public final ConcurrentHashMap<Integer, MilatroRoom> joinedRooms = new ConcurrentHashMap<>();
    /**
     * Rooms waiting for the answer to their make-room request, by request id.
     */
    private static final ConcurrentHashMap<Integer, MilatroRoom> roomRequests = new ConcurrentHashMap<>();

    /**
     * Milatro client
     *
     * @param context context
     */
    public MilatroClient(Context context) {
        this.context = context;
        // All later asynchronous work in this class runs on this one thread.
        executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        // The first run on an install finds no value, so an id of the form "android-" plus a
        // random UUID is made. commit writes it synchronously, so the next instance reads it back.
        deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", deviceId);
            editor.commit();
        }
        // Example: device id "android-abc" built at millisecond 5000 gives "android-abc-5000".
        sessionId = deviceId + "-" + System.currentTimeMillis();
        // Created up front; connect makes new ones only when disconnect has set these to null.
        packetSender = new PacketSender(this);
        heartbeatThread = new HeartbeatThread();
        chatDatabase = ChatDatabase.getInstance(this.context);
    }

    /**
     * Sets the listener to connection events.
     *
     * @param connectionListener connection listener
     */
    public void setConnectionListener(final MilatroConnectionListener connectionListener) {
        // Posted to the executor rather than assigned directly, so it stays ordered with connect
        // and disconnect calls queued before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroClient.this.connectionListener = connectionListener;
            }
        });
    }

    /**
     * set ChangeEventListenter.
     *
     * @param changeEventListenter listener
     */
    public void setChangeEventListenter(ChangeEventListenter changeEventListenter) {
        // Assigned directly on the caller's thread, unlike setConnectionListener.
        this.changeEventListener = changeEventListenter;
    }

    /**
     * Returns true if the client is connected to Milatro server.
     *
     * @return connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Return milatro call rooms
     *
     * @return rooms
     */
    public static ConcurrentHashMap<Integer, MilatroRoom> getRooms() {
        return rooms;
    }

    /**
     * Returns the shared static map itself, so callers add and remove entries in place.
     */
    public static ConcurrentHashMap<Integer, MilatroRoom> getRoomRequests() {
        return roomRequests;
    }

    /**
     * Returns the user id of the connected account. Returns null if the client was not connected.
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }


    /**
     * Connect to Milatro server.
     *
     * @param accessToken access token
     */
    public void connect(final String accessToken) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A second connect queued while one is in progress or established is ignored, and
                // so is its access token.
                if (connecting || connected) {
                    return;
                }

                connecting = true;
                MilatroClient.this.accessToken = accessToken;

                // wsHost may be swapped for a literal address below, while serverHost is still
                // passed to SocketThread unchanged.
                String wsHost = serverHost;
                String ipv4 = "";
                String ipv6 = "";
                try {
                    // Every resolved address is scanned, so the last IPv4 and the last IPv6
                    // address win. If resolution fails, both stay empty and the host name is kept.
                    InetAddress[] inetAddresses = InetAddress.getAllByName(wsHost);
                    for (InetAddress inetAddress : inetAddresses) {
                        if (inetAddress instanceof Inet4Address) {
                            ipv4 = inetAddress.getHostAddress();
                        } else if (inetAddress instanceof Inet6Address) {
                            ipv6 = inetAddress.getHostAddress();
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                // Set when a non-loopback local address short enough to be IPv4 exists
                boolean useIPv4 = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            String ip = inetAddress.getHostAddress();
                            if (!inetAddress.isLoopbackAddress() && ip.length() < 17) {
                                useIPv4 = true;
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                // With the flag set, the resolved IPv4 literal is used if there is one. With it
                // unset, the IPv6 literal is used if there is one. If the chosen kind did not
                // resolve, the host name stays in wsHost.
                if (useIPv4) {
                    if (ipv4.length() > 0) {
                        wsHost = ipv4;
                    }
                } else {
                    if (ipv6.length() > 0) {
                        wsHost = ipv6;
                    }
                }

                // disconnect sets both to null, so a reconnect after disconnect builds new ones
                // here.
                if (packetSender == null) {
                    packetSender = new PacketSender(MilatroClient.this);
                }

                if (heartbeatThread == null) {
                    heartbeatThread = new HeartbeatThread();
                }

                // A new handler is made for each connection; disconnect later reads it back
                // through socketThread.handler.
                ConnectionHandler handler = new ConnectionHandler(MilatroClient.this);
                socketThread = new SocketThread(handler, wsHost, true, serverHost);

                // Both helpers are pointed at the new socket thread before anything starts, so
                // they never use the previous connection.
                packetSender.connection = socketThread;
                heartbeatThread.connection = socketThread;

                try {
                    // The sender is started only when its running flag is clear. A start failure
                    // resets connecting so that a later connect is not blocked.
                    if (!packetSender.running) {
                        packetSender.start();
                    }
                } catch (Exception e) {
                    connecting = false;
                    e.printStackTrace();
                }
                try {
                    // The socket thread is new on every connect, so it is always started; a
                    // failure also clears connecting.
                    socketThread.start();
                } catch (Exception e) {
                    connecting = false;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Disconnect from Milatro server.
     */
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Call, packet and room bookkeeping is dropped before the connection itself is
                // torn down.
                callsByCallId.clear();
                callsById.clear();
                pendingPackets.clear();
                // rooms is static, so this empties it for every MilatroClient instance, not just
                // this one.
                rooms.clear();
                joinedRooms.clear();

                if (packetSender != null) {
                    // Clearing running and then dropping the reference means the direct-send
                    // methods see null and fail their listeners immediately.
                    packetSender.running = false;
                    packetSender = null;
                }

                if (heartbeatThread != null) {
                    heartbeatThread.running = false;
                    heartbeatThread = null;
                }

                if (socketThread != null) {
                    // autoReconnect is turned off before the socket is closed.
                    ConnectionHandler handler = (ConnectionHandler) socketThread.handler;
                    if (handler != null) {
                        handler.autoReconnect = false;
                    }

                    // closeSocket is called only when the socket reports itself open; the
                    // reference is dropped either way.
                    if (socketThread.isOpen()) {
                        socketThread.closeSocket();
                    }

                    socketThread = null;
                }

                // Only connecting and reconnecting are reset here.
                connecting = false;
                reconnecting = false;
            }
        });
    }

    /**
     * Keeps the latest SDP message per call and queues all other signals.
     */
    public final void enqueueSignal(String callId, SignalMessage pendingSignal) {
        // type is compared by calling equals on it, so a signal whose type is null throws
        // NullPointerException.
        if (pendingSignal.type.equals("sdp")) {
            sdpMessages.put(callId, pendingSignal);
        } else {
            // The first non-SDP signal for a call creates its queue. Example: candidate, sdp,
            // candidate, sdp for one call leaves two candidates queued in order, and only the
            // second sdp in sdpMessages.
            LinkedBlockingQueue<SignalMessage> signals = this.pendingSignals.get(callId);
            if (signals == null) {
                signals = new LinkedBlockingQueue<>();
                signals.add(pendingSignal);
                pendingSignals.put(callId, signals);
            } else {
                signals.add(pendingSignal);
            }
        }
    }

    /**
     * Send a push token to Milatro server then the server will send a push when it is needed.
     *
     * @param pushToken push token
     * @param listener  status listener (will be invoked if the push token is registered successfully)
     */
    public void registerPushToken(String pushToken, StatusListener listener) {
        // When not connected, the listener, if any, gets error code -1 right away and no request
        // id is used up.
        if (!connected) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
            return;
        }
        String packageName = context.getPackageName();
        String pushRegisterKey = "push_register_" + packageName;
        PreferenceStore.getInstance(context);
        // The token is recorded as "registering" under a key built from the package name before
        // the request is sent.
        PreferenceStore.saveTokenStatus(pushRegisterKey, pushToken, "registering");
        int requestId = 0;
        // One counter serves every kind of request, so ids stay unique across statusListeners and
        // callbacks.
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        EventRequests.registerPushTokenRequest(this, pushToken, packageName, requestId);
    }

    /**
     * Send a unregister push token to Milatro server.
     *
     * @param pushToken push token
     * @param listener  status listener (will be invoked if the push token is unregistered successfully)
     */
    public void unregisterPushToken(String pushToken, StatusListener listener) {
        if (!connected) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
            return;
        }

        String packageName = context.getPackageName();
        // Example: package "com.app", project 7 and user "u1" give the key "com.app.7.u1".
        String key = packageName + "." + projectId + "." + userId;
        PreferenceStore.getInstance(context);
        // The pending unregister is stored with the user and project it belongs to before the
        // request goes out.
        PreferenceStore.addPushUnregister(key, pushToken, userId, projectId);

        int requestId = 0;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        EventRequests.unregisterPushTokenRequest(this, pushToken, packageName, userId, projectId, requestId);
    }

    /**
     * Send custom message from one user client to another user client.
     *
     * @param toUserId user id
     * @param message  message as JSON object
     * @param listener status listener (will be invoked if send successfully)
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        // No connection check is made here; a missing packet sender is the only not-connected case
        // handled.
        int requestId = 0;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        // The request id travels inside the packet along with the target user and the JSON
        // payload.
        Packet packet = new Packet(MessageType.CUSTOM_MESSAGE);
        packet.putValue("requestId", requestId);
        packet.putValue("toUser", toUserId);
        packet.putValue("message", message);
        // After disconnect the sender is null, so the listener is told at once and dropped.
        if (packetSender != null) {
            packetSender.send(packet);
        } else if (CommonState.statusListeners.remove(requestId) != null) {
            listener.onError(new MilatroError(-1, "MilatroClient not connected."));
        }
    }

    /**
     * Create a conversation in client
     *
     * @param participants participants list
     * @param callback     CallbackListener return if have error
     */
    public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
        // With null options the conversation gets an empty name and group and distinct are both
        // false.
        createConversation(participants, null, callback);
    }

    /**
     * Create a conversation in client
     *
     * @param participants participants list
     * @param options      configs of conversation
     * @param callback     CallbackListener return if have error
     */
    public void createConversation(final List<User> participants, final ConversationOptions options, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null userId is reported to the callback as an error rather than sending a
                // request.
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
                    return;
                }
                String name = "";
                boolean group = false, distinct = false;
                if (options != null) {
                    name = options.getName();
                    group = options.isGroup();
                    distinct = options.isDistinct();
                }
                // A null name from the options is also turned into an empty string.
                if (name == null) {
                    name = "";
                }

                // The current user is added to the participants when absent. The caller's list is
                // changed in place, so a fixed-size list such as one from Arrays.asList throws
                // UnsupportedOperationException.
                boolean clientInParticipants = false;
                for (int i = 0; i < participants.size(); i++) {
                    String userID = participants.get(i).getUserId();
                    if (userID != null && userID.equals(userId)) {
                        clientInParticipants = true;
                        break;
                    }
                }
                if (!clientInParticipants) {
                    User user = new User(userId);
                    participants.add(user);
                }

                // Example: device "android-abc" at millisecond 1234 gives
                // "android-abc-conversation-1234".
                String localId = deviceId + "-conversation-" + System.currentTimeMillis();
                Conversation conversation = new Conversation();
                conversation.clientId = userId;
                conversation.name = name;
                conversation.group = group;
                conversation.distinct = distinct;
                conversation.participants = participants;
                conversation.localId = localId;
                // The conversation is kept here under its localId before the request is built from
                // it.
                pendingConversations.put(localId, conversation);

                int requestId = 0;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                // The callback is registered before the request is handed to EventRequests.
                callbacks.put(requestId, callback);
                EventRequests.createConversationRequest(requestId, MilatroClient.this, conversation);
            }
        });
    }

    /**
     * Get conversations and messages from local
     *
     * @param userId   userId of client
     * @param callback CallbackListener return if have error
     */
    public void getLocalConversations(final String userId, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<Conversation> conversations = new ArrayList<>();

                // The LEFT JOINs give one row per participant. A conversation with no participants
                // still yields one row, with null member columns. Ordering by conversation id
                // keeps each conversation's rows together.
                String query = "SELECT conversations.*,members.* FROM conversations " +
                        "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,users.* FROM participants " +
                        "LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id " +
                        " WHERE conversations.user_id = ?" +
                        " ORDER BY conversations.conversation_id,members.user_id ASC";
                String[] args = {
                        userId
                };
                Cursor cursor = chatDatabase.readableDb.rawQuery(query, args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Column positions come from the join layout: conversation id at index
                            // 2, participant user id at 19, and name and avatar at 22 and 23.
                            // Adding a column to conversations shifts all of these.
                            String convId = cursor.getString(2);
                            String participantId = cursor.getString(19);

                            // Rows are ordered by conversation, so a repeated id adds another participant
                            if (conversations.size() > 0 && convId.equals(conversations.get(conversations.size() - 1).getId())) {
                                // Example: rows (c1,u1), (c1,u2), (c2,u3) produce two
                                // conversations, c1 with u1 and u2 and c2 with u3.
                                Conversation conversation = conversations.get(conversations.size() - 1);
                                User user = new User(participantId);
                                user.setName(cursor.getString(22));
                                user.setAvatarUrl(cursor.getString(23));
                                conversation.addParticipant(user);
                            } else {
                                Conversation conversation = new Conversation();
                                // Indexes 0 to 17 follow the column order of the conversations
                                // table; flags stored as 1 become true.
                                conversation.rowId = cursor.getInt(0);
                                conversation.localId = cursor.getString(1);
                                conversation.conversationId = convId;
                                conversation.name = cursor.getString(3);
                                conversation.group = cursor.getInt(4) == 1;
                                conversation.distinct = cursor.getInt(5) == 1;
                                conversation.clientId = cursor.getString(6);
                                conversation.updateAt = cursor.getLong(7);
                                conversation.lastMessageText = cursor.getString(8);
                                conversation.lastMsgSender = cursor.getString(9);
                                conversation.lastMsgType = cursor.getInt(10);
                                conversation.totalUnread = cursor.getInt(11);
                                conversation.creator = cursor.getString(12);
                                conversation.lastTimeNewMsg = cursor.getLong(13);
                                conversation.kind = cursor.getInt(14);
                                conversation.flags = cursor.getInt(15);
                                conversation.state = cursor.getInt(16);
                                conversation.lastSequence = cursor.getInt(17);

                                // The first row seeds the participant list. With no matching
                                // participant, participantId is null and a User with a null id is
                                // still added.
                                List<User> participants = new ArrayList<>();
                                User user = new User(participantId);
                                user.setName(cursor.getString(22));
                                user.setAvatarUrl(cursor.getString(23));
                                participants.add(user);
                                conversation.participants = participants;

                                conversations.add(conversation);
                            }
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed before sorting, once all rows have been folded into
                    // conversations.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // The returned order is set by ConversationUpdateComparator; the SQL ordering
                // exists only for grouping rows.
                Collections.sort(conversations, new ConversationUpdateComparator(chatDatabase));

                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Get last conversations from server
     *
     * @param count    number of conversation need to get
     * @param callback CallbackListener return if have error
     */
    public void getLastConversations(final int count, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                callbacks.put(requestId, callback);
                // The three server loaders differ only in the two timestamps. This one passes 0
                // and Long.MAX_VALUE, so only count limits the result.
                EventRequests.loadConversationRequest(requestId, MilatroClient.this, 0, Long.MAX_VALUE, count);

            }
        });
    }

    /**
     * Get conversations after updatedBefore
     *
     * @param updatedBefore conversation updated after this timestamp
     * @param count         number of conversation need to get
     * @param callback      CallbackListener return if have error
     */
    public void getConversationsAfter(final long updatedBefore, final int count, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                callbacks.put(requestId, callback);
                // The argument replaces the lower value 0 used by getLastConversations; the upper
                // value stays Long.MAX_VALUE.
                EventRequests.loadConversationRequest(requestId, MilatroClient.this, updatedBefore, Long.MAX_VALUE, count);
            }
        });
    }

    /**
     * Get conversations before updatedAfter
     *
     * @param updatedAfter conversation updated before this timestamp
     * @param count        number of conversation need to get
     * @param callback     CallbackListener return if have error
     */
    public void getConversationsBefore(final long updatedAfter, final int count, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                callbacks.put(requestId, callback);
                // The argument replaces Long.MAX_VALUE used by getLastConversations; the lower
                // value stays 0.
                EventRequests.loadConversationRequest(requestId, MilatroClient.this, 0, updatedAfter, count);
            }
        });
    }

    /**
     * Get conversation from local or server
     *
     * @param convId   id of conversation need to get
     * @param callback CallbackListener return if have error
     */
    public void getConversation(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (CommonState.lock) {
                    requestId = ++CommonState.lastRequestId;
                }
                // The callback is registered before the local lookup. A local hit answers directly
                // and removes the entry from callbacks.
                callbacks.put(requestId, callback);
                Conversation conversation = null;
                // The local database is checked only when a user id is known; otherwise the
                // request always goes to the server.
                if (userId != null) {
                    conversation = ChatDatabase.getInstance(context).getConversation(convId, userId);
                }
                if (conversation != null) {
                    callbacks.remove(requestId);
                    callback.onSuccess(conversation);
                } else {
                    Packet packet = new Packet(MessageType.GET_CONVERSATION);
                    // A single id is sent under the key "convIds".
                    packet.putValue("convIds", convId);
                    packet.putValue("requestId", requestId);
                    if (packetSender != null) {
                        packetSender.send(packet);
                    } else if (callbacks.remove(requestId) != null) {
                        callback.onError(new MilatroError(-1, "MilatroClient not connected."));
                    }
                }
            }
        });
    }

    /**
     * Get the User object mapping with userId from local
     *
     * @param userId user id
     * @return user
     */
    public User getUser(String userId) {
        // Reads only the local database; no server request is made.
        return ChatDatabase.getInstance(context).getUser(userId);
    }

    /**
     * Delete all data in database
     */
    public void clearDb() {
        // Runs on the caller's thread, not the executor. It deletes every row of the five chat
        // tables for all users and keeps the tables themselves.
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase();
        db.execSQL("DELETE FROM conversations");
        db.execSQL("DELETE FROM messages");
        db.execSQL("DELETE FROM participants");
        db.execSQL("DELETE FROM users");
        db.execSQL("DELETE FROM chatRequest");
    }

    public void downloadAttachment(Context context, Message message, StatusListener callback) {
        FileDownloadTask task = new FileDownloadTask(context, this, message, callback);
        // From API 11 on, plain execute runs tasks one after another, so the thread pool executor
        // is named so that downloads can run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Delete messages
     *
     * @param convId       conversation id
     * @param messageIds   ids of the messages to delete
     * @param statusListen StatusListener return if have error
     */
    public void deleteMessages(String convId, JSONArray messageIds, StatusListener statusListen) {
        // Uses the same pattern as sendCustomMessage: register the listener, send, or remove it
        // and report an error when there is no sender.
        int requestId = 0;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, statusListen);
        Packet packet = new Packet(MessageType.DELETE_MESSAGES);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", convId);
        packet.putValue("messageIds", messageIds);

        if (packetSender != null) {
            packetSender.send(packet);
        } else if (CommonState.statusListeners.remove(requestId) != null) {
            statusListen.onError(new MilatroError(-1, "MilatroClient not connected."));
        }
    }

    /**
     * Agent accept chat request
     *
     * @param convId   conversation id
     * @param seq      sequence number
     * @param callback CallbackListener return if have error
     */
    public void acceptChatRequest(String convId, int seq, CallbackListener<Conversation> callback) {
        // Accept and reject share one path and differ only in the boolean passed on.
        respondToChatRequest(convId, seq, true, callback);
    }

    /**
     * Agent reject chat request
     *
     * @param convId   conversation id
     * @param seq      sequence number
     * @param callback CallbackListener return if have error
     */
    public void rejectChatRequest(String convId, int seq, CallbackListener<Conversation> callback) {
        respondToChatRequest(convId, seq, false, callback);
    }

    /**
     * Runs on the caller's thread with no connection check; the callback waits in callbacks under
     * a fresh request id.
     */
    private void respondToChatRequest(String convId, int seq, boolean isAccept, CallbackListener<Conversation> callback) {
        int requestId = 0;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        callbacks.put(requestId, callback);
        EventRequests.agentResponseRequest(MilatroClient.this, requestId, convId, isAccept, seq);
    }

    /**
     * Get chat request from local
     *
     * @param userId   userId of client
     * @param callback CallbackListener return if have error
     */
    public void getChatRequests(final String userId, final CallbackListener<List<ChatRequest>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<ChatRequest> chatRequests = new ArrayList<>();

                // Only rows whose state equals 1 are read, passed as the string "1". Members are
                // joined per conversation, so each request can span several rows.
                String query = "SELECT chatRequest.*,members.* FROM chatRequest " +
                        "LEFT JOIN (SELECT participants.conversation_id,users.* FROM participants " +
                        "LEFT JOIN users ON participants.user_id = users.user_id) AS members ON chatRequest.conversation_id = members.conversation_id " +
                        " WHERE chatRequest.user_id = ? " +
                        " AND chatRequest.state = ?" +
                        " ORDER BY chatRequest.conversation_id,members.user_id ASC";
                String[] args = {
                        userId, "1"
                };
                Cursor cursor = chatDatabase.readableDb.rawQuery(query, args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Conversation id sits at index 1 and participant user id at 10, with
                            // name and avatar at 11 and 12. These positions depend on the
                            // chatRequest column layout.
                            String convId = cursor.getString(1);
                            String participantId = cursor.getString(10);

                            // Because rows are ordered by conversation id, a repeat of the
                            // previous id adds another participant to the same request.
                            if (chatRequests.size() > 0 && convId.equals(chatRequests.get(chatRequests.size() - 1).getConversationId())) {
                                ChatRequest chatRequest = chatRequests.get(chatRequests.size() - 1);
                                User user = new User(participantId);
                                user.setName(cursor.getString(11));
                                user.setAvatarUrl(cursor.getString(12));
                                chatRequest.addParticipants(user);
                            } else {
                                // Indexes 0 to 7 map onto the chatRequest columns in table order.
                                ChatRequest chatRequest = new ChatRequest();
                                chatRequest.setId(cursor.getString(0));
                                chatRequest.setConversationId(convId);
                                chatRequest.setState(cursor.getInt(2));
                                chatRequest.setName(cursor.getString(3));
                                chatRequest.setCreatedAt(cursor.getLong(4));
                                chatRequest.setUpdatedAt(cursor.getLong(5));
                                chatRequest.setUserId(cursor.getString(6));
                                chatRequest.setCustomerId(cursor.getString(7));

                                List<User> participants = new ArrayList<>();
                                User user = new User(participantId);
                                user.setName(cursor.getString(11));
                                user.setAvatarUrl(cursor.getString(12));
                                participants.add(user);
                                chatRequest.setParticipants(participants);

                                chatRequests.add(chatRequest);
                            }
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // The returned order is set by ChatRequestUpdateComparator, not by the SQL ORDER BY.
                Collections.sort(chatRequests, new ChatRequestUpdateComparator(chatDatabase));
                // An empty list is still delivered when no chat request matches.
                if (callback != null)
                    callback.onSuccess(chatRequests);
            }
        });
    }

    /**
     * End chat when chat is free or done
     *
     * @param convId   conversation id
     * @param callback CallbackListener return if have error
     */
    public void endChat(String convId, StatusListener callback) {
        // Same pattern as deleteMessages: the listener is registered under a fresh id, then either
        // the packet is sent or the listener gets error -1.
        int requestId = 0;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, callback);
        Packet packet = new Packet(MessageType.END_CHAT);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", convId);

        if (packetSender != null) {
            packetSender.send(packet);
        } else if (CommonState.statusListeners.remove(requestId) != null) {
            callback.onError(new MilatroError(-1, "MilatroClient not connected."));
        }
    }
}
