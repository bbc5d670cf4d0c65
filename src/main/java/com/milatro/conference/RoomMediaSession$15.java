package com.milatro.conference;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class RoomMediaSession$15 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ MilatroStream val$stream;

    final /* synthetic */ MilatroStream.MilatroStreamStatsListener val$listener;

    RoomMediaSession$15(RoomMediaSession this$0, MilatroStream stream, MilatroStream.MilatroStreamStatsListener listener) {
        this.this$0 = this$0;
        this.val$stream = stream;
        this.val$listener = listener;
    }

    /**
     * Does nothing when no listener is given.
     */
    public void run() {
        if (this.val$stream == null) {
            return;
        }

        if (this.val$listener != null) {
            if (this.val$stream.peerConnection != null) {
                // The callback runs on a WebRTC thread, not on the handler.
                this.val$stream.peerConnection.getStats(new RTCStatsCollectorCallback() {
                    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                        Map<String, RTCStats> reports = rtcStatsReport.getStatsMap();
                        // Only bytesReceived from the "RTCTransport_audio_1" entry is reported, and
                        // zero bytes when the report has no such entry.
                        RTCStats transport = (RTCStats) reports.get("RTCTransport_audio_1");

                        MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                        // BigInteger.intValue keeps only the low 32 bits, so counts above
                        // Integer.MAX_VALUE come out wrapped.
                        stats.bytesReceived = transport == null ? 0 : ((BigInteger) transport.getMembers().get("bytesReceived")).intValue();
                        stats.timeStamp = System.currentTimeMillis();
                        RoomMediaSession$15.this.val$listener.onCallStats(stats);
                    }
                });
            } else {
                // With no peer connection, zero bytes are reported at once.
                MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                stats.bytesReceived = 0;
                stats.timeStamp = System.currentTimeMillis();
                this.val$listener.onCallStats(stats);
            }
        }
    }
}
