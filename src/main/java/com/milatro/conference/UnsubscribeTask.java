/*
 * Stops receiving a remote stream. It disposes the stream's peer connection, resets the stream,
 * and asks the server to unsubscribe by stream id. It reports the reply to the room listener, then
 * removes the stream from the session's two remote-stream maps.
 */
package com.milatro.conference;

import com.a.a.c.d.a_2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class UnsubscribeTask implements Runnable {

    final RoomMediaSession session;

    final MilatroStream stream;

    UnsubscribeTask(RoomMediaSession session, MilatroStream stream) {
        this.session = session;
        this.stream = stream;
    }

    /**
     * The stream leaves remoteStreams and streamsByUser at once, whatever the server replies. A
     * later stream from the same user therefore goes through onStreamAdded again. A false reply is
     * reported through onStreamUnSubscribeError.
     */
    public void run() {
        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }

        stream.reset();

        // JSONArray.getBoolean(0) throws on a missing or non-boolean first element. The catch only
        // prints it, so no listener is told, and the reply is likewise dropped when the room or
        // its listener is null.
        session.sendMessage("unsubscribe", stream.getId(), new a_2() {
            public void a(JSONArray data) {
                try {
                    boolean result = data.getBoolean(0);
                    MilatroRoomListener listener;
                    if (session.room != null) {
                        listener = session.room.roomListener;
                        if (listener != null) {
                            if (result) {
                                listener.onStreamUnSubscribed(stream);
                            } else {
                                listener.onStreamUnSubscribeError(stream, new MilatroError("Unsubscribe stream failed."));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        session.remoteStreams.remove(stream.getId());
        // streamsByUser is keyed by user id, so this removes whatever stream that user currently
        // maps to.
        session.streamsByUser.remove(stream.getUserId());
    }
}
