/*
 * Sorts Message objects oldest first by getCreatedAt, using sendTime when getCreatedAt is 0; the
 * given ChatDatabase is kept in a field.
 */
package com.milatro.storage;

import com.milatro.messaging.Message;

import java.util.Comparator;

public final class MessageOrderComparator implements Comparator {

    final ChatDatabase database;

    public MessageOrderComparator(ChatDatabase database) {
        this.database = database;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Message m1 = (Message) o1;
        Message m2 = (Message) o2;
        long m1Date;
        long m1CreatedAt = m1.getCreatedAt();
        // Example: m1 with createdAt 0 and sendTime 100 against m2 with createdAt 90 compares 100
        // with 90 and returns 1, so m2 comes first.
        if (m1CreatedAt == 0) {
            m1Date = m1.sendTime;
        } else {
            m1Date = m1CreatedAt;
        }
        long m2Date;
        long m2CreatedAt = m2.getCreatedAt();
        if (m2CreatedAt == 0) {
            m2Date = m2.sendTime;
        } else {
            m2Date = m2CreatedAt;
        }

        // Ties return 0, so a sort keeps their order.
        if (m1Date > m2Date) {
            return 1;
        }
        return m1Date == m2Date ? 0 : -1;
    }
}
