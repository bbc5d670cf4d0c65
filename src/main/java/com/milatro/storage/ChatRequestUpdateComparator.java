/*
 * Orders ChatRequest objects by getUpdatedAt with the largest value first; the given ChatDatabase
 * is kept in a field.
 */
package com.milatro.storage;

import com.milatro.messaging.ChatRequest;

import java.util.Comparator;

/**
 * Sorts chat requests newest update first. Ties return 0.
 */
public final class ChatRequestUpdateComparator implements Comparator {

    final ChatDatabase database;

    public ChatRequestUpdateComparator(ChatDatabase database) {
        this.database = database;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Non-ChatRequest elements throw ClassCastException. Example: 5 and 3 give -1, so 5 comes
        // first.
        ChatRequest r1 = (ChatRequest) o1;
        ChatRequest r2 = (ChatRequest) o2;
        if (r1.getUpdatedAt() > r2.getUpdatedAt()) {
            return -1;
        }
        return r1.getUpdatedAt() == r2.getUpdatedAt() ? 0 : 1;
    }
}
