package com.milatro.conference;

import com.a.a.c.d.a_2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class RoomMediaSession$8 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ MilatroStream val$stream;

    RoomMediaSession$8(RoomMediaSession this$0, MilatroStream stream) {
        this.this$0 = this$0;
        this.val$stream = stream;
    }

    /**
     * The stream leaves remoteStreams and streamsByUser at once, whatever the server replies. A
     * later stream from the same user therefore goes through onStreamAdded again. A false reply is
     * reported through onStreamUnSubscribeError.
     */
    public void run() {
        if (this.val$stream.peerConnection != null) {
            this.val$stream.peerConnection.dispose();
            this.val$stream.peerConnection = null;
        }

        this.val$stream.reset();

        this.this$0.sendMessage("unsubscribe", this.val$stream.getId(), new a_2() {
            public void a(JSONArray data) {
                try {
                    boolean result = data.getBoolean(0);
                    MilatroRoomListener listener;
                    if (RoomMediaSession$8.this.this$0.room != null) {
                        listener = RoomMediaSession$8.this.this$0.room.roomListener;
                        if (listener != null) {
                            if (result) {
                                listener.onStreamUnSubscribed(RoomMediaSession$8.this.val$stream);
                            } else {
                                listener.onStreamUnSubscribeError(RoomMediaSession$8.this.val$stream, new MilatroError("Unsubscribe stream failed."));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.this$0.remoteStreams.remove(this.val$stream.getId());
        this.this$0.streamsByUser.remove(this.val$stream.getUserId());
    }
}
