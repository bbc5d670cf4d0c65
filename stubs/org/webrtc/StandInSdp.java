// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.util.List;

/** Writes the stand-in's SDP text and reads what it needs back out of remote SDP. */
final class StandInSdp {

    private StandInSdp() {
    }

    /**
     * An audio section always, a video section when asked for, each with one a=msid line per
     * local track of its kind. Every line ends with CRLF.
     */
    static String write(int sessionId, int version, List<MediaStream> streams, boolean video) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, video ? "a=group:BUNDLE audio video" : "a=group:BUNDLE audio");
        line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111");
        line(sdp, "a=mid:audio");
        line(sdp, "a=sendrecv");
        for (MediaStream stream : streams) {
            for (AudioTrack track : stream.audioTracks) {
                line(sdp, "a=msid:" + stream.id + " " + track.id);
            }
        }
        if (video) {
            line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96");
            line(sdp, "a=mid:video");
            line(sdp, "a=sendrecv");
            for (MediaStream stream : streams) {
                for (VideoTrack track : stream.videoTracks) {
                    line(sdp, "a=msid:" + stream.id + " " + track.id);
                }
            }
        }
        return sdp.toString();
    }

    static boolean hasVideoSection(String sdp) {
        for (String line : lines(sdp)) {
            if (line.startsWith("m=video")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The far side's stream: tracks from the a=msid lines of the audio and video sections, under
     * the first stream id named. Null when there is no such line.
     */
    static MediaStream readRemoteStream(String sdp) {
        MediaStream stream = null;
        String media = "";
        for (String line : lines(sdp)) {
            if (line.startsWith("m=")) {
                media = line.startsWith("m=audio") ? "audio" : line.startsWith("m=video") ? "video" : "";
                continue;
            }
            if (!line.startsWith("a=msid:") || media.isEmpty()) {
                continue;
            }
            String[] ids = line.substring("a=msid:".length()).trim().split("\\s+");
            if (ids.length < 2) {
                continue;
            }
            if (stream == null) {
                stream = new MediaStream(ids[0]);
            }
            if (media.equals("audio")) {
                stream.addTrack(new AudioTrack(ids[1]));
            } else {
                stream.addTrack(new VideoTrack(ids[1]));
            }
        }
        return stream;
    }

    private static String[] lines(String sdp) {
        return sdp == null ? new String[0] : sdp.split("\\r?\\n");
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
