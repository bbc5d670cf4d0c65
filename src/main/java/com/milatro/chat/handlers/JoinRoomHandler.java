/*
 * Handles the server's reply to a join-room request, running on the client's executor. The room is
 * looked up in client.rooms by the packet's roomId, which defaults to 0 when absent. On status 0
 * it stores the room token and connects the room's media session, first creating and initialising
 * one if the room has none. On any other status, the room's listener gets onRoomError with the
 * code. Replies for a room not in the map are ignored, and a JSON error is only printed.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.conference.RoomMediaSession;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.packet.Packet;

import org.json.JSONException;

public final class JoinRoomHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int status = packet.getInt("r");
                    int roomId = packet.optInt("roomId", 0);
                    MilatroRoom room = client.rooms.get(roomId);
                    if (status == 0) {
                        if (room != null) {
                            // The token is set to null when the reply carries none.
                            room.roomToken = packet.optString("roomToken", null);
                            RoomMediaSession mediaSession = room.mediaSession;
                            if (mediaSession == null) {
                                // init runs once, before the first connect. The session is kept on
                                // the room, so a later successful join reuses it and only connects
                                // again.
                                mediaSession = new RoomMediaSession(client);
                                mediaSession.init();
                                room.mediaSession = mediaSession;
                            }
                            mediaSession.connect(room);
                        }
                    } else if (room != null) {
                        MilatroRoomListener roomListener = room.roomListener;
                        if (roomListener != null) {
                            roomListener.onRoomError(room, new MilatroError(status, "Join room failed."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
