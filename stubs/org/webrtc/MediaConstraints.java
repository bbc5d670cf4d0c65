// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Mandatory and optional key/value constraints. */
public final class MediaConstraints {

    public static final class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** True when the key is set to "true" in either list. */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (key.equals(pair.key) && "true".equalsIgnoreCase(pair.value)) {
                return true;
            }
        }
        for (KeyValuePair pair : optional) {
            if (key.equals(pair.key) && "true".equalsIgnoreCase(pair.value)) {
                return true;
            }
        }
        return false;
    }
}
