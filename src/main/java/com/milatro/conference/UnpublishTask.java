/*
 * Takes a published stream out of the room session. The local side is torn down first, then an
 * unpublish request carrying the stream id goes to the server. The outcome reaches the room
 * listener through the a_2 callback.
 */
package com.milatro.conference;

import com.a.a.c.d.a_2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class UnpublishTask implements Runnable {

    final RoomMediaSession session;

    final MilatroStream stream;

    UnpublishTask(RoomMediaSession session, MilatroStream stream) {
        this.session = session;
        this.stream = stream;
    }

    /**
     * The peer connection is disposed and the stream reset before the server is told. The stream
     * leaves publishedStreams at once, without waiting for the reply. A false reply is reported
     * through onStreamUnPublishError.
     */
    public void run() {
        if (stream.peerConnection != null) {
            // Setting the field to null after dispose stops later code that checks it, such as
            // ResetTask, from disposing the same connection twice.
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }

        stream.reset();

        session.sendMessage("unpublish", stream.getId(), new a_2() {
            public void a(JSONArray data) {
                try {
                    // The reply is read as a boolean at index 0. A missing or non-boolean entry
                    // throws and is only printed, so no listener is called. The reply is also
                    // dropped when there is no room or no room listener.
                    boolean result = data.getBoolean(0);
                    MilatroRoomListener listener;
                    if (session.room != null) {
                        listener = session.room.roomListener;
                        if (listener != null) {
                            if (result) {
                                listener.onStreamUnPublished(stream);
                            } else {
                                listener.onStreamUnPublishError(stream, new MilatroError("Unpublish stream failed"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        session.publishedStreams.remove(stream.getId());
    }
}
