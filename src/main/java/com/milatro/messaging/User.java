/*
 * A user known by the id fixed at construction, with a name and avatar URL that start null. Being
 * Serializable lets it sit in a serialized ChatRequest's participant list.
 */
package com.milatro.messaging;

import java.io.Serializable;

public class User implements MilatroObject, Serializable {
    private String userId;
    private String name;
    private String avatarUrl;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
