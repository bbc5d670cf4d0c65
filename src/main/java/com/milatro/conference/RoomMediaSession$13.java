package com.milatro.conference;

final class RoomMediaSession$13 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ boolean val$enabled;

    RoomMediaSession$13(RoomMediaSession this$0, boolean enabled) {
        this.this$0 = this$0;
        this.val$enabled = enabled;
    }

    /**
     * Acts on the shared static video track, so it affects every published stream. Does nothing
     * before local media exists.
     */
    public void run() {
        if (RoomMediaSession.videoTrack != null) {
            RoomMediaSession.videoTrack.setEnabled(val$enabled);
        }
    }
}
