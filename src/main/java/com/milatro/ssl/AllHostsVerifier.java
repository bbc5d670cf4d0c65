/*
 * Hostname checks go to the default HttpsURLConnection verifier, captured once at class load;
 * verify returns exactly its answer.
 */
package com.milatro.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AllHostsVerifier implements HostnameVerifier {

    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public final boolean verify(String name, SSLSession session) {
        return DEFAULT_VERIFIER.verify(name, session);
    }
}
