package com.milatro;

import java.util.ArrayList;
import java.util.List;

/**
 * Events a listener heard, as short words, for tests to wait on.
 */
public class Events {
    private final List<String> events = new ArrayList<>();

    protected synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    /** Waits for the event and takes it; fails when it does not come in time. */
    public synchronized void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.remove(event)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + event + " in " + events);
            }
            wait(left);
        }
    }

    /** Whether the event came and was not taken yet. */
    public synchronized boolean has(String event) {
        return events.contains(event);
    }
}
