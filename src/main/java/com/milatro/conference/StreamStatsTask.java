/*
 * Reports received bytes for one stream to a stats listener. With a peer connection, it asks
 * WebRTC for a stats report and reads bytesReceived from the "RTCTransport_audio_1" entry; without
 * one, it reports zero at once. Each report is stamped with the current time in milliseconds.
 * Nothing happens when the stream or the listener is null.
 */
package com.milatro.conference;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class StreamStatsTask implements Runnable {

    final RoomMediaSession session;

    final MilatroStream stream;

    final MilatroStream.MilatroStreamStatsListener listener;

    StreamStatsTask(RoomMediaSession session, MilatroStream stream, MilatroStream.MilatroStreamStatsListener listener) {
        this.session = session;
        this.stream = stream;
        this.listener = listener;
    }

    public void run() {
        if (stream == null) {
            return;
        }

        if (listener != null) {
            if (stream.peerConnection != null) {
                // Here the listener is called from the stats callback rather than during run().
                stream.peerConnection.getStats(new RTCStatsCollectorCallback() {
                    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                        Map<String, RTCStats> reports = rtcStatsReport.getStatsMap();
                        // Only bytesReceived from the "RTCTransport_audio_1" entry is reported, and
                        // zero bytes when the report has no such entry.
                        RTCStats transport = reports.get("RTCTransport_audio_1");

                        MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                        // The member is read as a BigInteger and cut to an int, so a count above
                        // 2,147,483,647, for example 3,000,000,000 bytes, comes out negative.
                        stats.bytesReceived = transport == null ? 0 : ((BigInteger) transport.getMembers().get("bytesReceived")).intValue();
                        stats.timeStamp = System.currentTimeMillis();
                        listener.onCallStats(stats);
                    }
                });
            } else {
                // A stream with no peer connection, such as one never connected or already closed,
                // reports zero bytes.
                MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                stats.bytesReceived = 0;
                stats.timeStamp = System.currentTimeMillis();
                listener.onCallStats(stats);
            }
        }
    }
}
