/*
 * Turns the session's shared static video track on or off when run; with no video track yet,
 * running it does nothing.
 */
package com.milatro.conference;

final class VideoEnableTask implements Runnable {

    final RoomMediaSession session;

    final boolean enabled;

    VideoEnableTask(RoomMediaSession session, boolean enabled) {
        this.session = session;
        this.enabled = enabled;
    }

    public void run() {
        if (RoomMediaSession.videoTrack != null) {
            RoomMediaSession.videoTrack.setEnabled(enabled);
        }
    }
}
