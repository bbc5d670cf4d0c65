package com.milatro.standin;

import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Push part of the chat server stand-in (see ChatServer), for this project's tests: the push
 * tokens of each user, package and device, registered and unregistered on request. A project's
 * packages must be configured before their tokens are taken.
 */
final class PushService {
    /** Configured "projectId/package" pairs. */
    private final Set<String> packages = new HashSet<>();
    /** Registered tokens as "userId/package/deviceId/token". */
    private final Set<String> tokens = new LinkedHashSet<>();

    void addPackage(int projectId, String packageName) {
        packages.add(projectId + "/" + packageName);
    }

    List<String> tokensOf(String userId) {
        List<String> found = new ArrayList<>();
        for (String token : tokens) {
            if (token.startsWith(userId + "/")) {
                found.add(token.substring(userId.length() + 1));
            }
        }
        return found;
    }

    void handle(ChatServer.Client client, MessageType type, Packet request) {
        JSONObject json = request.json;
        String packageName = json.optString("packageName");
        String token = json.optString("deviceToken");
        Packet answer = new Packet(type);
        answer.putValue("requestId", json.opt("requestId"));
        if (type == MessageType.PUSH_DEVICE_TOKEN_REGISTER) {
            String entry = client.userId + "/" + packageName + "/" + client.deviceId + "/" + token;
            if (!packages.contains(client.projectId + "/" + packageName) || token.isEmpty()) {
                answer.putValue("r", 1);
            } else {
                answer.putValue("r", tokens.add(entry) ? 0 : 2);
            }
        } else if (type == MessageType.PUSH_DEVICE_TOKEN_UNREGISTER) {
            String userId = json.optString("userId");
            int projectId = json.optInt("projectId");
            answer.putValue("projectId", projectId);
            answer.putValue("userId", userId);
            int r = 2;
            if (!packages.contains(projectId + "/" + packageName)) {
                r = 1;
            }
            for (String entry : new ArrayList<>(tokens)) {
                if (r != 1 && entry.startsWith(userId + "/" + packageName + "/") && entry.endsWith("/" + token)) {
                    tokens.remove(entry);
                    r = 0;
                }
            }
            answer.putValue("r", r);
        }
        client.send(answer);
    }
}
