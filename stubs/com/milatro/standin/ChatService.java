package com.milatro.standin;

import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat part of the chat server stand-in (see ChatServer), for this project's tests and example:
 * users, conversations, participants and messages kept in memory, a sequence per conversation,
 * routing to every connected client of each participant but the one that asked, delivery and read
 * reports, and history in the ranges and order the requests carry; custom messages, agent chat
 * requests, and rooms: their tokens for the room server and the relay of their stream reports.
 * Every answer is computed from the request and what it holds.
 */
final class ChatService {
    static final int TYPE_CREATE = 7;
    static final int TYPE_NOTIFICATION = 100;

    final ChatServer server;
    final Map<String, String[]> users = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Room id to the users who made or joined it. */
    final Map<Integer, Set<String>> roomMembers = new HashMap<>();
    /** Room id to the password it was made with, "" for none; a join must bring the same. */
    final Map<Integer, String> roomPasswords = new HashMap<>();
    /** Conversation id to the chat request routed for it. */
    final Map<String, ChatRequest> requests = new HashMap<>();
    private int ids;

    static final class Message {
        String id;
        String localDbId;
        String from;
        int type;
        long created;
        long seq;
        JSONObject content;
    }

    static final class Conversation {
        String id;
        String localDbId;
        String name;
        boolean group;
        boolean distinct;
        String creator;
        String imageUrl;
        long lastUpdate;
        /** Participant to {received, seen} sequence marks. */
        final Map<String, long[]> participants = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Set<String> deletedFor = new HashSet<>();
        long lastSeq;

        Message last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** A customer's conversation routed to an agent. */
    static final class ChatRequest {
        static final int PENDING = 1;
        static final int ACCEPTED = 2;
        static final int ENDED = 3;
        static final int CLOSED = 4;

        String customerId;
        String agentId;
        int state;
    }

    ChatService(ChatServer server) {
        this.server = server;
    }

    String nextId(String kind) {
        return kind + "-" + (++ids);
    }

    /** The user's {name, avatar}; empty for a user the server does not know. */
    String[] user(String userId) {
        String[] user = users.get(userId);
        return user == null ? new String[]{"", ""} : user;
    }

    void register(String userId) {
        if (!users.containsKey(userId)) {
            users.put(userId, new String[]{"", ""});
        }
    }

    JSONObject profile(String userId) throws JSONException {
        String[] user = user(userId);
        return new JSONObject().put("user", userId).put("displayName", user[0]).put("avatarUrl", user[1]);
    }

    /** Sends the client the profiles of the users it has not met yet. */
    void introduce(ChatServer.Client client, Iterable<String> userIds) throws JSONException {
        JSONArray infos = new JSONArray();
        for (String userId : userIds) {
            if (client.met.add(userId)) {
                String[] user = user(userId);
                infos.put(new JSONObject().put("userId", userId).put("displayName", user[0]).put("avatarUrl", user[1]));
            }
        }
        if (infos.length() > 0) {
            Packet packet = new Packet(MessageType.GET_USER_INFO);
            packet.putValue("r", 0);
            packet.putValue("users", infos);
            client.send(packet);
        }
    }

    /** Sends the packet to every client of every participant but the one that asked. */
    void route(Conversation conv, Packet packet, ChatServer.Client except, Iterable<String> mentioned) throws JSONException {
        for (String userId : new ArrayList<>(conv.participants.keySet())) {
            for (ChatServer.Client client : server.clientsOf(userId)) {
                if (client != except) {
                    introduce(client, mentioned);
                    client.send(packet);
                }
            }
        }
    }

    Message addMessage(Conversation conv, String from, int type, JSONObject content, String localDbId) {
        Message message = new Message();
        message.id = nextId("msg");
        message.localDbId = localDbId;
        message.from = from;
        message.type = type;
        message.created = System.currentTimeMillis();
        message.seq = ++conv.lastSeq;
        message.content = content;
        conv.messages.add(message);
        conv.lastUpdate = message.created;
        conv.deletedFor.clear();
        long[] marks = conv.participants.get(from);
        if (marks != null) {
            marks[0] = Math.max(marks[0], message.seq);
            marks[1] = Math.max(marks[1], message.seq);
        }
        return message;
    }

    /** The CHAT_MESSAGE_FROM_SERVER packet of a stored message. */
    Packet messagePacket(Conversation conv, Message message) throws JSONException {
        String[] sender = user(message.from);
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_FROM_SERVER);
        packet.putValue("from", message.from);
        packet.putValue("displayName", sender[0]);
        packet.putValue("avatarUrl", sender[1]);
        packet.putValue("convId", conv.id);
        packet.putValue("convName", conv.name);
        packet.putValue("msgId", message.id);
        packet.putValue("createdTime", message.created);
        packet.putValue("seq", message.seq);
        packet.putValue("type", message.type);
        packet.putValue("message", message.content);
        return packet;
    }

    /** Stores a message and sends it to the conversation's other clients. */
    Message post(ChatServer.Client from, Conversation conv, int type, JSONObject content, String localDbId) throws JSONException {
        Message message = addMessage(conv, from.userId, type, content, localDbId);
        List<String> mentioned = new ArrayList<>(conv.participants.keySet());
        route(conv, messagePacket(conv, message), from, mentioned);
        return message;
    }

    JSONArray participantsJson(Conversation conv) throws JSONException {
        JSONArray participants = new JSONArray();
        for (Map.Entry<String, long[]> entry : conv.participants.entrySet()) {
            participants.put(profile(entry.getKey())
                    .put("lastMsgSeqReceived", entry.getValue()[0])
                    .put("lastMsgSeqSeen", entry.getValue()[1]));
        }
        return participants;
    }

    /** A conversation as the conversation list and the conversation info answers carry it. */
    JSONObject conversationJson(Conversation conv, String userId) throws JSONException {
        Message last = conv.last();
        long seen = conv.participants.containsKey(userId) ? conv.participants.get(userId)[1] : conv.lastSeq;
        int unread = 0;
        for (Message message : conv.messages) {
            if (message.seq > seen && !message.from.equals(userId)) {
                unread++;
            }
        }
        return new JSONObject()
                .put("convId", conv.id)
                .put("localDbId", conv.localDbId)
                .put("lastTimeNewMsg", last == null ? conv.lastUpdate : last.created)
                .put("lastMsgType", last == null ? 0 : last.type)
                .put("lastMsgSender", last == null ? "" : last.from)
                .put("lastMsg", last == null ? new JSONObject() : last.content)
                .put("unread", unread)
                .put("lastUpdate", conv.lastUpdate)
                .put("isGroup", conv.group)
                .put("isDistinct", conv.distinct)
                .put("convName", conv.name)
                .put("participants", participantsJson(conv))
                .put("convLastSeq", conv.lastSeq);
    }

    Packet answer(MessageType type, Packet request, int r) {
        Packet answer = new Packet(type);
        answer.putValue("r", r);
        answer.putValue("requestId", request.json.opt("requestId"));
        return answer;
    }

    Conversation member(ChatServer.Client client, Packet request) {
        Conversation conv = conversations.get(request.json.optString("convId"));
        return conv != null && conv.participants.containsKey(client.userId) ? conv : null;
    }

    void handle(ChatServer.Client client, MessageType type, Packet request) throws JSONException {
        JSONObject json = request.json;
        switch (type) {
            case CHAT_CREATE_CONVERSATION:
                createConversation(client, request);
                break;
            case CHAT_CONVERSATION_LOAD:
                listConversations(client, request);
                break;
            case GET_CONVERSATION: {
                Conversation conv = conversations.get(json.optString("convIds"));
                Packet answer;
                if (conv == null || !conv.participants.containsKey(client.userId)) {
                    answer = answer(MessageType.GET_CONVERSATION, request, 1);
                } else {
                    answer = answer(MessageType.GET_CONVERSATION, request, 0);
                    answer.putValue("listConvs", new JSONArray().put(conversationJson(conv, client.userId)));
                    introduce(client, conv.participants.keySet());
                }
                client.send(answer);
                break;
            }
            case CHAT_MESSAGE:
                sendMessage(client, request);
                break;
            case CHAT_MESSAGE_REPORT:
                report(client, request);
                break;
            case CHAT_MESSAGE_LOAD:
                history(client, request);
                break;
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANTS:
                changeParticipants(client, type, request);
                break;
            case UPDATE_CONVERSATION: {
                Conversation conv = member(client, request);
                client.send(answer(type, request, conv == null ? 1 : 0));
                if (conv != null) {
                    if (json.has("imageUrl")) {
                        conv.imageUrl = json.getString("imageUrl");
                    }
                    if (json.has("groupName")) {
                        conv.name = json.getString("groupName");
                        post(client, conv, TYPE_NOTIFICATION, new JSONObject().put("type", 3).put("groupName", conv.name), null);
                    }
                }
                break;
            }
            case CHAT_DELETE_CONVERSATION: {
                Conversation conv = member(client, request);
                Packet answer = answer(type, request, conv == null ? 1 : 0);
                if (conv != null) {
                    conv.deletedFor.add(client.userId);
                    answer.putValue("convId", conv.id);
                }
                client.send(answer);
                break;
            }
            case DELETE_MESSAGES:
                deleteMessages(client, request);
                break;
            case CUSTOM_MESSAGE: {
                String to = json.optString("toUser");
                client.send(answer(type, request, users.containsKey(to) ? 0 : 1));
                Packet custom = new Packet(MessageType.CUSTOM_MESSAGE_FROM_SERVER);
                custom.putValue("fromUser", client.userId);
                custom.putValue("message", json.optJSONObject("message"));
                for (ChatServer.Client other : server.clientsOf(to)) {
                    if (other != client) {
                        other.send(custom);
                    }
                }
                break;
            }
            case CHAT_AGENT_RESPONSE:
                respond(client, request);
                break;
            case VIDEO_CONFERENCE_MAKE_ROOM:
            case VIDEO_CONFERENCE_JOIN_ROOM: {
                int roomId = type == MessageType.VIDEO_CONFERENCE_MAKE_ROOM ? roomMembers.size() + 1 : json.optInt("roomId");
                if (type == MessageType.VIDEO_CONFERENCE_MAKE_ROOM) {
                    roomMembers.put(roomId, new HashSet<String>());
                    roomPasswords.put(roomId, json.optString("roomPassword", ""));
                }
                Set<String> members = roomMembers.get(roomId);
                int r = members == null ? 1 : roomPasswords.get(roomId).equals(json.optString("roomPassword", "")) ? 0 : 2;
                Packet answer = answer(type, request, r);
                answer.putValue("roomId", roomId);
                if (r == 0) {
                    members.add(client.userId);
                    answer.putValue("roomToken", server.rooms.issueToken(roomId, client.userId));
                }
                client.send(answer);
                break;
            }
            case VIDEO_CONFERENCE_STREAM_ADDED:
            case VIDEO_CONFERENCE_STREAM_REMOVED: {
                Set<String> members = roomMembers.get(json.optInt("roomId"));
                for (String userId : members == null ? Collections.<String>emptySet() : members) {
                    for (ChatServer.Client other : server.clientsOf(userId)) {
                        if (!userId.equals(client.userId)) {
                            other.send(request);
                        }
                    }
                }
                break;
            }
            case END_CHAT: {
                String convId = json.optString("convId");
                ChatRequest chat = requests.get(convId);
                boolean party = chat != null && (client.userId.equals(chat.agentId) || client.userId.equals(chat.customerId));
                boolean open = party && (chat.state == ChatRequest.PENDING || chat.state == ChatRequest.ACCEPTED);
                client.send(answer(type, request, open ? 0 : 1));
                if (open) {
                    chat.state = chat.state == ChatRequest.ACCEPTED ? ChatRequest.ENDED : ChatRequest.CLOSED;
                    endChat(convId, chat.customerId, chat.agentId);
                }
                break;
            }
            default:
                break;
        }
    }

    void createConversation(ChatServer.Client client, Packet request) throws JSONException {
        JSONObject json = request.json;
        Set<String> people = new HashSet<>();
        people.add(client.userId);
        JSONArray others = json.optJSONArray("participants");
        for (int i = 0; others != null && i < others.length(); i++) {
            if (!others.isNull(i)) {
                people.add(others.getString(i));
            }
        }
        boolean distinct = json.optBoolean("distinct");
        if (others == null) {
            Packet answer = answer(MessageType.CHAT_CREATE_CONVERSATION, request, 1);
            answer.putValue("localDbId", json.optString("localDbId"));
            answer.putValue("distinct", distinct);
            client.send(answer);
            return;
        }
        if (distinct) {
            for (Conversation conv : conversations.values()) {
                if (conv.distinct && conv.participants.keySet().equals(people)) {
                    Packet answer = answer(MessageType.CHAT_CREATE_CONVERSATION, request, 2);
                    answer.putValue("group", conv.id);
                    answer.putValue("localDbId", json.optString("localDbId"));
                    answer.putValue("distinct", true);
                    answer.putValue("seq", conv.lastSeq);
                    Message last = conv.last();
                    answer.putValue("lastMsgType", last.type);
                    answer.putValue("lastMsgSender", last.from);
                    answer.putValue("info", new JSONObject()
                            .put("lastUpdate", conv.lastUpdate)
                            .put("creator", conv.creator)
                            .put("name", conv.name)
                            .put("isGroup", conv.group)
                            .put("participants", participantsJson(conv)));
                    introduce(client, conv.participants.keySet());
                    client.send(answer);
                    return;
                }
            }
        }
        Conversation conv = new Conversation();
        conv.id = nextId("conv");
        conv.localDbId = json.optString("localDbId");
        conv.name = json.optString("name");
        conv.group = json.optBoolean("isGroup");
        conv.distinct = distinct;
        conv.creator = client.userId;
        List<String> members = new ArrayList<>();
        members.add(client.userId);
        for (String userId : people) {
            if (!userId.equals(client.userId)) {
                members.add(userId);
            }
        }
        for (String userId : members) {
            conv.participants.put(userId, new long[2]);
        }
        conversations.put(conv.id, conv);

        JSONObject content = new JSONObject().put("creator", client.userId).put("groupName", conv.name)
                .put("participants", new JSONArray(members));
        Message first = addMessage(conv, client.userId, TYPE_CREATE, content, null);
        Packet answer = answer(MessageType.CHAT_CREATE_CONVERSATION, request, 0);
        answer.putValue("convId", conv.id);
        answer.putValue("localDbId", conv.localDbId);
        answer.putValue("distinct", conv.distinct);
        answer.putValue("isGroup", conv.group);
        answer.putValue("lastMsgType", first.type);
        answer.putValue("lastMsgSender", first.from);
        answer.putValue("lastUpdate", conv.lastUpdate);
        answer.putValue("lastMsg", new JSONObject().put("type", first.type).put("seq", first.seq).put("content", content));
        answer.putValue("participants", participantsJson(conv));
        introduce(client, members);
        client.send(answer);
        route(conv, messagePacket(conv, first), client, members);
    }

    void listConversations(ChatServer.Client client, Packet request) throws JSONException {
        JSONObject json = request.json;
        long greater = json.optLong("lastUpdateGreater");
        long smaller = json.optLong("lastUpdateSmaller", Long.MAX_VALUE);
        int limit = json.optInt("limit", Integer.MAX_VALUE);
        List<Conversation> found = new ArrayList<>();
        for (Conversation conv : conversations.values()) {
            if (conv.participants.containsKey(client.userId) && !conv.deletedFor.contains(client.userId)
                    && conv.lastUpdate > greater && conv.lastUpdate < smaller) {
                found.add(conv);
            }
        }
        Collections.sort(found, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.lastUpdate, a.lastUpdate);
            }
        });
        JSONArray list = new JSONArray();
        for (Conversation conv : found.subList(0, Math.min(limit, found.size()))) {
            introduce(client, conv.participants.keySet());
            list.put(conversationJson(conv, client.userId));
        }
        Packet answer = answer(MessageType.CHAT_CONVERSATION_LOAD, request, 0);
        answer.putValue("listConvs", list);
        client.send(answer);
    }

    void sendMessage(ChatServer.Client client, Packet request) throws JSONException {
        JSONObject json = request.json;
        Conversation conv = member(client, request);
        Packet answer = answer(MessageType.CHAT_MESSAGE, request, conv == null ? 1 : 0);
        if (conv == null) {
            client.send(answer);
            return;
        }
        JSONObject content = json.optJSONObject("message");
        Message message = addMessage(conv, client.userId, json.optInt("type", 1),
                content == null ? new JSONObject() : content, json.optString("localDbId"));
        answer.putValue("convId", conv.id);
        answer.putValue("localDbId", message.localDbId);
        answer.putValue("msgId", message.id);
        answer.putValue("seq", message.seq);
        answer.putValue("created", message.created);
        client.send(answer);
        route(conv, messagePacket(conv, message), client, Collections.singletonList(client.userId));
    }

    void report(ChatServer.Client client, Packet request) throws JSONException {
        JSONObject json = request.json;
        Conversation conv = member(client, request);
        int status = json.optInt("status");
        long seq = Math.min(json.optLong("lastMsgSeq"), conv == null ? 0 : conv.lastSeq);
        client.send(answer(MessageType.CHAT_MESSAGE_REPORT, request, conv == null || (status != 1 && status != 2) ? 1 : 0));
        if (conv == null || (status != 1 && status != 2)) {
            return;
        }
        long[] marks = conv.participants.get(client.userId);
        marks[0] = Math.max(marks[0], seq);
        if (status == 2) {
            marks[1] = Math.max(marks[1], seq);
        }
        Packet update = new Packet(MessageType.CHAT_MESSAGE_REPORT_FROM_SERVER);
        update.putValue("convId", conv.id);
        update.putValue("from", client.userId);
        update.putValue("status", status);
        update.putValue("lastMsgSeq", seq);
        for (String userId : conv.participants.keySet()) {
            if (!userId.equals(client.userId)) {
                for (ChatServer.Client other : server.clientsOf(userId)) {
                    other.send(update);
                }
            }
        }
    }

    void history(ChatServer.Client client, Packet request) throws JSONException {
        JSONObject json = request.json;
        Conversation conv = member(client, request);
        if (conv == null) {
            client.send(answer(MessageType.CHAT_MESSAGE_LOAD, request, 1));
            return;
        }
        long greater = json.optLong("seqGreater");
        long smaller = json.optLong("seqSmaller", Long.MAX_VALUE);
        int limit = json.optInt("limit", Integer.MAX_VALUE);
        List<Message> found = new ArrayList<>();
        for (Message message : conv.messages) {
            if (message.seq > greater && message.seq < smaller) {
                found.add(message);
            }
        }
        if ("DESC".equalsIgnoreCase(json.optString("sort"))) {
            Collections.reverse(found);
        }
        JSONArray msgs = new JSONArray();
        Set<String> senders = new HashSet<>();
        for (Message message : found.subList(0, Math.min(limit, found.size()))) {
            senders.add(message.from);
            msgs.put(new JSONObject()
                    .put("id", message.id)
                    .put("localDbId", message.localDbId == null ? "" : message.localDbId)
                    .put("created", message.created)
                    .put("user", message.from)
                    .put("seq", message.seq)
                    .put("type", message.type)
                    .put("content", message.content));
        }
        introduce(client, senders);
        Packet answer = answer(MessageType.CHAT_MESSAGE_LOAD, request, 0);
        answer.putValue("convId", conv.id);
        answer.putValue("msgs", msgs);
        client.send(answer);
    }

    void changeParticipants(ChatServer.Client client, MessageType type, Packet request) throws JSONException {
        Conversation conv = member(client, request);
        JSONArray userIds = request.json.optJSONArray("userIds");
        boolean add = type == MessageType.ADD_PARTICIPANTS;
        JSONArray changed = new JSONArray();
        List<String> mentioned = new ArrayList<>();
        mentioned.add(client.userId);
        for (int i = 0; conv != null && userIds != null && i < userIds.length(); i++) {
            String userId = userIds.isNull(i) ? null : userIds.getString(i);
            if (userId != null && add != conv.participants.containsKey(userId)) {
                if (add) {
                    conv.participants.put(userId, new long[]{conv.lastSeq, conv.lastSeq});
                }
                changed.put(profile(userId));
                mentioned.add(userId);
            }
        }
        Packet answer = answer(type, request, changed.length() == 0 ? 1 : 0);
        answer.putValue("convId", request.json.optString("convId"));
        if (changed.length() == 0) {
            answer.putValue("message", conv == null ? "Conversation not found." : "No participant changed.");
            client.send(answer);
            return;
        }
        answer.putValue(add ? "added" : "removed", changed);
        client.send(answer);
        JSONObject content = new JSONObject().put("type", add ? 1 : 2).put(add ? "addedby" : "removedBy", client.userId)
                .put("participants", changed);
        Message message = addMessage(conv, client.userId, TYPE_NOTIFICATION, content, null);
        route(conv, messagePacket(conv, message), client, mentioned);
        for (int i = 0; !add && i < changed.length(); i++) {
            conv.participants.remove(changed.getJSONObject(i).getString("user"));
        }
    }

    void deleteMessages(ChatServer.Client client, Packet request) throws JSONException {
        Conversation conv = member(client, request);
        JSONArray ids = request.json.optJSONArray("messageIds");
        JSONArray deleted = new JSONArray();
        for (int i = 0; conv != null && ids != null && i < ids.length(); i++) {
            for (Message message : conv.messages) {
                if (message.id.equals(ids.optString(i)) && message.from.equals(client.userId)) {
                    conv.messages.remove(message);
                    deleted.put(message.id);
                    break;
                }
            }
        }
        Packet answer = answer(MessageType.DELETE_MESSAGES, request, deleted.length() == 0 ? 1 : 0);
        answer.putValue("convId", request.json.optString("convId"));
        if (deleted.length() == 0) {
            answer.putValue("message", "No message of yours to delete.");
            client.send(answer);
            return;
        }
        answer.putValue("messageIds", deleted);
        client.send(answer);
        Packet others = new Packet(MessageType.DELETE_MESSAGES);
        others.putValue("r", 0);
        others.putValue("requestId", 0);
        others.putValue("convId", conv.id);
        others.putValue("messageIds", deleted);
        route(conv, others, client, Collections.<String>emptyList());
    }

    void routeToAgent(String convId, String agentId) throws JSONException {
        Conversation conv = conversations.get(convId);
        ChatRequest chat = requests.get(convId);
        if (chat == null) {
            chat = new ChatRequest();
            requests.put(convId, chat);
        }
        chat.customerId = conv.creator;
        chat.agentId = agentId;
        chat.state = ChatRequest.PENDING;
        Packet packet = new Packet(MessageType.CHAT_ROUTE_TO_AGENT);
        packet.putValue("convId", convId);
        packet.putValue("customerId", conv.creator);
        for (ChatServer.Client client : server.clientsOf(agentId)) {
            introduce(client, Collections.singletonList(conv.creator));
            client.send(packet);
        }
    }

    void respond(ChatServer.Client client, Packet request) throws JSONException {
        String convId = request.json.optString("convId");
        boolean accept = request.json.optBoolean("answer");
        ChatRequest chat = requests.get(convId);
        boolean open = chat != null && client.userId.equals(chat.agentId) && chat.state == ChatRequest.PENDING;
        Packet answer = answer(MessageType.CHAT_AGENT_RESPONSE, request, open ? 0 : 1);
        answer.putValue("answer", accept);
        answer.putValue("convId", convId);
        if (!open) {
            answer.putValue("message", "No chat request to answer.");
            client.send(answer);
            return;
        }
        chat.state = accept ? ChatRequest.ACCEPTED : ChatRequest.CLOSED;
        if (accept) {
            Conversation conv = conversations.get(convId);
            if (!conv.participants.containsKey(client.userId)) {
                conv.participants.put(client.userId, new long[]{conv.lastSeq, conv.lastSeq});
            }
        }
        client.send(answer);
        if (!accept) {
            endChat(convId, null, chat.agentId);
        }
    }

    /** Tells every client of the chat's customer and agent that it ended. */
    void endChat(String convId, String customerId, String agentId) {
        Packet ended = new Packet(MessageType.END_CHAT_FROM_SERVER);
        ended.putValue("convId", convId);
        for (String userId : new String[]{customerId, agentId}) {
            if (userId != null) {
                for (ChatServer.Client client : server.clientsOf(userId)) {
                    client.send(ended);
                }
            }
        }
    }
}
