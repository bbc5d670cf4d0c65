package com.milatro.messaging;

/**
 * Options of a new conversation: its name, whether it is a group, and whether a conversation with
 * the same participants is reused.
 */
public class ConversationOptions {
    private String name;
    private boolean group;
    private boolean distinct;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
}
