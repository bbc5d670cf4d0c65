/*
 * Plain holder of a chat request's fields, with a getter and setter for each. Implementing
 * MilatroObject lets it be carried by a MilatroChange. Its participants are User objects, which
 * are Serializable too.
 */
package com.milatro.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A customer's chat routed to this agent, as stored in the chatRequest table.
 */
public class ChatRequest implements MilatroObject, Serializable {
    private String id;
    private String conversationId;
    private int state;
    private String name;
    private long createdAt;
    private long updatedAt;
    private String userId;
    private String customerId;
    /**
     * Starts null. addParticipants creates an ArrayList on first use, while setParticipants stores
     * the given list as is, so later adds go into the caller's list.
     */
    private List<User> participants;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Returns null until a list is set or a participant is added.
     */
    public List<User> getParticipants() {
        return participants;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    /**
     * Duplicates are not filtered, so adding the same user twice stores it twice.
     */
    public void addParticipants(User user) {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(user);
    }
}
