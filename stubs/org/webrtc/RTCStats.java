// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One entry of a stats report: named values. */
public final class RTCStats {
    private final Map<String, Object> members;

    RTCStats(Map<String, Object> members) {
        this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
