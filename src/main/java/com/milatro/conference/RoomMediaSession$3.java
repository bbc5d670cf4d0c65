package com.milatro.conference;

final class RoomMediaSession$3 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    RoomMediaSession$3(RoomMediaSession this$0) {
        this.this$0 = this$0;
    }

    /**
     * Resets to INITIALIZED while keeping static local media. Remote streams are closed while
     * socket is still set, so unsubscribe messages are sent. Published connections are disposed
     * and forgotten without an unpublish. After the reset, connect accepts a new call.
     */
    public void run() {
        this.this$0.state = RoomMediaSession.ConnectionState.DISCONNECTED;
        this.this$0.remoteStreams.clear();

        MilatroStream stream;
        for (String userId : this.this$0.streamsByUser.keySet()) {
            stream = this.this$0.streamsByUser.get(userId);
            if (stream != null) {
                this.this$0.closeStream(stream);
            }
        }
        this.this$0.streamsByUser.clear();

        for (String streamId : this.this$0.publishedStreams.keySet()) {
            stream = this.this$0.publishedStreams.get(streamId);
            if (stream.peerConnection != null) {
                stream.peerConnection.removeStream(RoomMediaSession.mediaStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }
        this.this$0.publishedStreams.clear();

        if (this.this$0.socket != null) {
            this.this$0.socket.a();
            this.this$0.socket = null;
        }

        this.this$0.state = RoomMediaSession.ConnectionState.INITIALIZED;
    }
}
