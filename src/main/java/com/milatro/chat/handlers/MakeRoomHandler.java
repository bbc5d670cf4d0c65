/*
 * Finishes a make-room request on client.executor. It looks up the MilatroRoom stored under the
 * packet's requestId in MilatroClient.getRoomRequests(). When r is 0 the room gets its server id
 * and token and a newly initialized RoomMediaSession, is registered in client.rooms and connected.
 * Any other r goes to the room's listener as a MilatroError. The pending request is removed
 * afterwards whether or not a room was found.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.conference.RoomMediaSession;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

public final class MakeRoomHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // optInt with a default of 0 lets a successful reply without roomId still
                    // proceed, with the room stored under id 0.
                    int roomId = packet.optInt("roomId", 0);
                    if (client == null) {
                        return;
                    }

                    MilatroRoom room = MilatroClient.getRoomRequests().get(requestId);
                    if (room != null) {
                        if (r == 0) {
                            String roomToken = packet.optString("roomToken", "");
                            // The id, token and session are all set, and the room is put in
                            // client.rooms, before connect(room) runs.
                            room.roomId = roomId;
                            room.roomToken = roomToken;

                            final RoomMediaSession mediaSession = new RoomMediaSession(client);
                            mediaSession.init();
                            room.mediaSession = mediaSession;

                            client.rooms.put(roomId, room);

                            mediaSession.connect(room);
                        } else {
                            MilatroRoomListener roomListener = room.roomListener;
                            if (roomListener != null) {
                                roomListener.onRoomError(room, new MilatroError(r, "Make room failed."));
                            }
                        }
                    }

                    // Removal sits outside the room check, so a reply for an unknown requestId is
                    // also cleared; a JSONException before this line leaves the entry in place.
                    MilatroClient.getRoomRequests().remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
