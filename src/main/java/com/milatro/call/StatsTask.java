/*
 * Asks the peer connection for stats and, when the report arrives, reads bytes received from the
 * audio transport entry. That value and the current wall-clock time go to the stats listener. A
 * missing map or entry ends the callback without notifying anyone.
 */
package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class StatsTask implements Runnable {
    final WebRtcSession session;
    final MilatroCall.CallStatsListener listener;

    StatsTask(WebRtcSession session, MilatroCall.CallStatsListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void run() {
        session.peerConnection.getStats(new RTCStatsCollectorCallback() {

            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                final Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
                if (statsMap == null) {
                    return;
                }
                // Only the entry with this fixed id is read, so no stats are delivered if the
                // report uses another id.
                final RTCStats rtcStats = statsMap.get("RTCTransport_audio_1");
                if (rtcStats == null) {
                    return;
                }
                Map<String, Object> membersMap = rtcStats.getMembers();
                MilatroCall.MilatroCallStats milatroCallStats = new MilatroCall.MilatroCallStats();
                // The member is cast to BigInteger and narrowed with intValue, which keeps only
                // the low 32 bits of the count.
                milatroCallStats.callBytesReceived = ((BigInteger) membersMap.get("bytesReceived")).intValue();
                milatroCallStats.timeStamp = System.currentTimeMillis();
                listener.onCallStats(milatroCallStats);
            }
        });
    }
}
