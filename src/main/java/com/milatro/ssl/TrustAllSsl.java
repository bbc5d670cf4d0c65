package com.milatro.ssl;

/**
 * This class is used to group the ssl host and certificate checks
 */
public final class TrustAllSsl {
}
