/*
 * Handles the server's login reply on the client executor. On r == 0 it first stores the user id,
 * project id and a small projectInfo object on the client and makes sure ChatDatabase has a row
 * for the user. It then marks the client connected, requeues held packets and replays any
 * push-token register and unregister requests kept in PreferenceStore. Last, it either reports a
 * first connection and starts the heartbeat, or reports a reconnection and rejoins rooms. Any
 * other r turns off auto-reconnect, closes the socket and passes a MilatroError with a message
 * chosen by r to the listener.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.socket.ConnectionHandler;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.common.PreferenceStore;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.storage.ChatDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthHandler extends PacketHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // The work runs on client.executor, so handle returns at once; the handler holds no state
        // of its own and only reads and writes fields on client.
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parseJson();
                // The listener is read once into a local, so every callback in this run goes to
                // the same object; it may be null, and each use below checks for that.
                MilatroConnectionListener connectionListener = client.connectionListener;
                try {
                    // r picks the branch: 0 means success and any other value is a failure code.
                    // If this read or a later one throws, the catch at the end logs it and the
                    // remaining steps, including clearing connecting, are skipped.
                    int r = packet.getInt("r");
                    if (r == 0) {
                        client.initialized = true;
                        JSONObject info = new JSONObject();
                        String userId = packet.getString("userId");
                        // projectId is optional and falls back to 0, while userId and connectionId
                        // are read without a default.
                        int projectId = packet.optInt("projectId", 0);
                        int connectionId = packet.getInt("connectionId");
                        info.put("userId", userId);
                        // projectInfo holds only these two fields, e.g.
                        // {"userId":"u1","connectionId":42}.
                        info.put("connectionId", connectionId);

                        client.userId = userId;
                        client.projectId = projectId;
                        client.projectInfo = info;

                        // A user row is inserted only when getUser returns null, so logging in
                        // again with the same id does not add a second row.
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                        User user = chatDatabase.getUser(userId);
                        if (user == null) {
                            chatDatabase.insertUser(new User(userId));
                        }

                        // The client counts as connected before anything is queued below, so
                        // the sender lets the packets out instead of parking them again.
                        boolean reconnected = client.reconnecting;
                        // reconnecting is copied into reconnected before it is cleared, so the
                        // branch near the end still knows whether this login followed a reconnect.
                        client.reconnecting = false;
                        client.connected = true;

                        // Held packets are requeued only when a sender exists.
                        if (client.packetSender != null) {
                            client.packetSender.requeuePending();
                        }

                        String packageName = client.context.getPackageName();
                        // The register state is stored per package, e.g. under
                        // "push_register_com.example.app", while the unregister list below uses
                        // one fixed key.
                        String key = "push_register_" + packageName;
                        // getInstance is called before the static getString and its return value
                        // is not used.
                        PreferenceStore.getInstance(client.context);
                        String registerPushToken = PreferenceStore.getString(key);
                        // The stored text must be a JSON object with status and token. A request
                        // goes out only when status is not "registered":
                        // {"status":"pending","token":"t1"} sends one,
                        // {"status":"registered","token":"t1"} sends none. A parse error is logged
                        // and the unregister step still runs.
                        if (registerPushToken != null) {
                            try {
                                JSONObject jsonRegisterPushToken = new JSONObject(registerPushToken);
                                String status = jsonRegisterPushToken.getString("status");
                                if (status == null || !status.equals("registered")) {
                                    String pushToken = jsonRegisterPushToken.getString("token");
                                    int requestId;
                                    // Request ids come from a shared counter that is
                                    // pre-incremented under CommonState.lock, so threads never
                                    // hand out the same id.
                                    synchronized (CommonState.lock) {
                                        requestId = ++CommonState.lastRequestId;
                                    }
                                    EventRequests.registerPushTokenRequest(client, pushToken, packageName, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        PreferenceStore.getInstance(client.context);
                        String unregisterPushToken = PreferenceStore.getString("push_unregister");
                        if (unregisterPushToken != null) {
                            try {
                                // The stored text is a JSON array of objects with token, user_id
                                // and project_id, and each entry sends its own request with a
                                // fresh id. If an entry fails to parse, the loop stops there:
                                // earlier entries are already sent and later ones are not.
                                JSONArray jsonArray = new JSONArray(unregisterPushToken);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    String pushToken = json.getString("token");
                                    String pushUserId = json.getString("user_id");
                                    int pushProjectId = json.getInt("project_id");
                                    int requestId;
                                    synchronized (CommonState.lock) {
                                        requestId = ++CommonState.lastRequestId;
                                    }
                                    EventRequests.unregisterPushTokenRequest(client, pushToken, packageName, pushUserId, pushProjectId, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Unless the client was reconnecting, this is the first connection: the
                        // listener gets false and the heartbeat starts unless it is already
                        // running. Otherwise the listener gets true and every known room is joined
                        // again.
                        if (!reconnected) {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, false);
                            }

                            // The heartbeat is started only when it is not already running.
                            if (!client.heartbeatThread.running) client.heartbeatThread.start();
                        } else {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, true);
                            }

                            // Only rooms whose id is above 0 are rejoined, each with an empty
                            // string as the third argument.
                            for (Integer roomKey: client.rooms.keySet()) {
                                MilatroRoom room = client.rooms.get(roomKey);
                                int roomId = room.getId();
                                if (roomId > 0) {
                                    EventRequests.joinRoomRequest(client, roomId, "");
                                }
                            }
                        }
                    } else {
                        // On failure, autoReconnect is set to false on the socket's handler before
                        // the socket is closed. The cast expects that handler to be a
                        // ConnectionHandler.
                        if (client.socketThread != null) {
                            ConnectionHandler handler = (ConnectionHandler) client.socketThread.handler;
                            if (handler != null) {
                                handler.autoReconnect = false;
                            }

                            client.socketThread.closeSocket();
                        }

                        // Errors reach the app only through the listener; with no listener, a
                        // failure shows only as the closed socket.
                        if (connectionListener != null) {
                            // This generic text is kept only by the default case, e.g. r = 9 has
                            // no case of its own and reports "Authentication failed." with code 9.
                            String message = "Authentication failed.";
                            switch (r) {
                                case 1:
                                    message = "Access token is missing.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 2:
                                    message = "Access token can not be decoded.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 3:
                                    message = "Access token format is invalid.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 4:
                                    message = "HS256 must be used to generate the access token.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 5:
                                    message = "API key is not found.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 6:
                                    message = "Access token is expired or invalid.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    // r = 6 is the only code that also asks for a new token, and
                                    // it does so after the error callback.
                                    connectionListener.onRequestNewToken(client);
                                    break;
                                case 7:
                                    message = "Access token payload is incorrect.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 8:
                                    message = "Project is not found.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 10:
                                    message = "Invalid signature.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 11:
                                    message = "Account expired.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                case 12:
                                    message = "Account deactivated.";
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                                default:
                                    connectionListener.onConnectionError(client, new MilatroError(r, message));
                                    break;
                            }
                        }
                    }

                    // connecting is cleared after both success and failure, but only when nothing
                    // in the try has thrown.
                    client.connecting = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
