/*
 * Sorts Conversation objects with the largest getUpdateAt first; the ChatDatabase given to the
 * constructor is kept in a field.
 */
package com.milatro.storage;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationUpdateComparator implements Comparator {

    final ChatDatabase database;

    public ConversationUpdateComparator(ChatDatabase database) {
        this.database = database;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Conversation conv1 = (Conversation) o1;
        Conversation conv2 = (Conversation) o2;
        // Ties return 0, so a sort keeps their order.
        if (conv1.getUpdateAt() > conv2.getUpdateAt()) {
            return -1;
        }
        return conv1.getUpdateAt() == conv2.getUpdateAt() ? 0 : 1;
    }
}
