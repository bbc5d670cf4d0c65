/*
 * Keeps packet queues in a static concurrent map keyed by string; getQueue returns null for a key
 * with no queue, and removeQueue drops a key's queue.
 */
package com.milatro.common;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import com.milatro.packet.Packet;

public final class MessageQueueStore {
    private static ConcurrentHashMap<String, Queue<Packet>> queues = new ConcurrentHashMap<>();

    public static Queue<Packet> getQueue(String key) {
        return queues.get(key);
    }

    public static void removeQueue(String key) {
        queues.remove(key);
    }
}
