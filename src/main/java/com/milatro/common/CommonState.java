/*
 * Holds process-wide static state shared by the SDK. This is a request id counter with the lock
 * that guards it, a timeout value, a media session count, and maps of listeners and objects keyed
 * by integer.
 */
package com.milatro.common;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

public final class CommonState {

    /**
     * Seeded from the current time in seconds minus a fixed offset; EventRequests increments it
     * under the lock before each use.
     */
    public static int lastRequestId = (int) (System.currentTimeMillis() / 1000) - 1394583259;
    public static final Object lock = new Object();

    public static Integer timeout = 45000;

    public static int mediaSessionCount = 0;

    public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, MilatroObject> milatroObjects = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, MilatroObject> requestObjects = new ConcurrentHashMap<>();
}
