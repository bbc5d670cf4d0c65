package com.milatro.conference;

final class RoomMediaSession$7 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ MilatroStream val$stream;

    RoomMediaSession$7(RoomMediaSession this$0, MilatroStream stream) {
        this.this$0 = this$0;
        this.val$stream = stream;
    }

    /**
     * Runs on the handler, so subscribing is serialized with other stream-map changes.
     */
    public void run() {
        this.this$0.subscribe(this.val$stream);
    }
}
