// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stats entries keyed by id. */
public final class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = Collections.unmodifiableMap(new LinkedHashMap<>(statsMap));
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
