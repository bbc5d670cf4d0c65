// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named group of audio and video tracks. */
public final class MediaStream {
    final String id;
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public void addTrack(AudioTrack track) {
        if (track != null && !audioTracks.contains(track)) {
            audioTracks.add(track);
        }
    }

    public void addTrack(VideoTrack track) {
        if (track != null && !videoTracks.contains(track)) {
            videoTracks.add(track);
        }
    }

    /** Drops the tracks; the stream is empty afterwards. */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
