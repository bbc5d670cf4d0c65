/*
 * Stores user profiles sent by the server and replays packets that were waiting on them. On
 * client.executor, a reply with r equal to 0 has each entry of users upserted into ChatDatabase by
 * userId. Any queue that MessageQueueStore holds for that user is then drained through the socket
 * thread's handler and dropped. A non-zero r or a JSONException leaves later entries unprocessed,
 * though entries handled before an exception stay written.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.socket.SocketThread;
import com.milatro.packet.Packet;
import com.milatro.common.MessageQueueStore;
import com.milatro.messaging.User;
import com.milatro.storage.ChatDatabase;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUserInfoHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");

                    if (r == 0) {
                        JSONArray users = (JSONArray) packet.getValue("users");
                        // The null and length checks let a reply without any users do nothing
                        // instead of entering the loop.
                        if (users != null && users.length() > 0) {
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject json = users.getJSONObject(i);
                                String userId = json.getString("userId");
                                String displayName = json.optString("displayName");
                                String avatarUrl = json.optString("avatarUrl");
                                // Same upsert pattern as the participant handlers: an existing row
                                // is updated, otherwise a new User with only its id is created and
                                // inserted.
                                boolean isUpdate = true;
                                User user = ChatDatabase.getInstance(client.context).getUser(userId);
                                if (user == null) {
                                    isUpdate = false;
                                    user = new User(userId);
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);

                                if (isUpdate) {
                                    ChatDatabase.getInstance(client.context).updateUser(user);
                                } else {
                                    ChatDatabase.getInstance(client.context).insertUser(user);
                                }

                                // packets held back until this user's info arrived are dispatched again
                                Queue<Packet> packets = MessageQueueStore.getQueue(userId);
                                // Replay starts only after this user's row has been written.
                                if (packets != null) {
                                    while (!packets.isEmpty()) {
                                        // Packets re-enter through the chat socket's packet
                                        // handler in queue order, as if just received.
                                        Packet p = packets.remove();
                                        SocketThread socketThread = client.socketThread;
                                        socketThread.handler.dispatch(p, socketThread);
                                    }

                                    // The emptied queue is dropped, so a later reply for the same
                                    // user finds no queue and dispatches nothing.
                                    MessageQueueStore.removeQueue(userId);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
