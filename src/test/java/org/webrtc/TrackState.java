package org.webrtc;

/**
 * Reads what the WebRTC stand-in's tracks were told, for tests.
 */
public final class TrackState {
    public static boolean enabled(AudioTrack track) {
        return track.enabled;
    }

    public static boolean enabled(VideoTrack track) {
        return track.enabled;
    }

    public static boolean draws(VideoTrack track, VideoSink sink) {
        return track.sinks.contains(sink);
    }
}
