package com.milatro.conference;

import com.a.a.c.d.a_2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class RoomMediaSession$6 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ MilatroStream val$stream;

    RoomMediaSession$6(RoomMediaSession this$0, MilatroStream stream) {
        this.this$0 = this$0;
        this.val$stream = stream;
    }

    /**
     * The peer connection is disposed and the stream reset before the server is told. The stream
     * leaves publishedStreams at once, without waiting for the reply. A false reply is reported
     * through onStreamUnPublishError.
     */
    public void run() {
        if (this.val$stream.peerConnection != null) {
            this.val$stream.peerConnection.dispose();
            this.val$stream.peerConnection = null;
        }

        this.val$stream.reset();

        this.this$0.sendMessage("unpublish", this.val$stream.getId(), new a_2() {
            public void a(JSONArray data) {
                try {
                    boolean result = data.getBoolean(0);
                    MilatroRoomListener listener;
                    if (RoomMediaSession$6.this.this$0.room != null) {
                        listener = RoomMediaSession$6.this.this$0.room.roomListener;
                        if (listener != null) {
                            if (result) {
                                listener.onStreamUnPublished(RoomMediaSession$6.this.val$stream);
                            } else {
                                listener.onStreamUnPublishError(RoomMediaSession$6.this.val$stream, new MilatroError("Unpublish stream failed"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.this$0.publishedStreams.remove(this.val$stream.getId());
    }
}
