/*
 * Turns client actions into outgoing packets: each static method builds one Packet of a given
 * MessageType, fills its named fields and passes it to client.packetSender. The join-room,
 * stop-call and call-state requests draw their own request id from CommonState.lastRequestId under
 * CommonState.lock. Every other method takes the id from its caller, so the caller can match the
 * reply. Chat messages are the one case with nested data, built as a JSON object whose shape
 * depends on the message type.
 */
package com.milatro.common;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends request packets. Each packet is sent only when client.packetSender is non-null;
 * otherwise it is dropped without error or retry.
 */
public final class EventRequests {

    /**
     * roomPassword must not be null, since its length is read; an empty password leaves the
     * roomPassword field out of the packet.
     */
    public static void joinRoomRequest(MilatroClient client, int roomId, String roomPassword) {
        Packet packet = new Packet(MessageType.VIDEO_CONFERENCE_JOIN_ROOM);
        int requestId;
        synchronized (CommonState.lock) {
            // Pre-incrementing inside the lock gives each concurrent caller a distinct id; for
            // example, with lastRequestId at 500, two callers get 501 and 502.
            requestId = ++CommonState.lastRequestId;
        }
        packet.putValue("requestId", requestId);
        packet.putValue("roomId", roomId);
        if (roomPassword.length() > 0) {
            packet.putValue("roomPassword", roomPassword);
        }
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    public static void stopCallRequest(MilatroClient client, String callId) {
        Packet packet = new Packet(MessageType.CALL_STOP);
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        packet.putValue("requestId", requestId);
        packet.putValue("callId", callId);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    public static void callStateRequest(MilatroClient client, String callId, int callCode) {
        Packet packet = new Packet(MessageType.CALL_STATE);
        int requestId;
        synchronized (CommonState.lock) {
            requestId = ++CommonState.lastRequestId;
        }
        packet.putValue("requestId", requestId);
        packet.putValue("callId", callId);
        // The call code goes out under the field name code.
        packet.putValue("code", callCode);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * deviceType is fixed at 2, and production and voip are always true for registration; the
     * request id comes from the caller.
     */
    public static void registerPushTokenRequest(MilatroClient client, String deviceToken, String packageName, int requestId) {
        Packet packet = new Packet(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        packet.putValue("requestId", requestId);
        packet.putValue("deviceType", 2);
        packet.putValue("production", true);
        packet.putValue("voip", true);
        packet.putValue("packageName", packageName);
        packet.putValue("deviceToken", deviceToken);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Unregistering sends projectId and userId but no production or voip flag.
     */
    public static void unregisterPushTokenRequest(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
        Packet packet = new Packet(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        packet.putValue("requestId", requestId);
        packet.putValue("deviceType", 2);
        packet.putValue("packageName", packageName);
        packet.putValue("deviceToken", deviceToken);
        packet.putValue("projectId", projectId);
        packet.putValue("userId", userId);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    public static void createConversationRequest(int requestId, MilatroClient client, Conversation conversation) {
        Packet packet = new Packet(MessageType.CHAT_CREATE_CONVERSATION);
        packet.putValue("requestId", requestId);
        packet.putValue("localDbId", conversation.getLocalId());
        packet.putValue("distinct", conversation.isDistinct());
        packet.putValue("isGroup", conversation.isGroup());
        String name = conversation.getName();
        if (name == null) {
            // A conversation without a name is sent with an empty string rather than with no
            // field.
            name = "";
        }
        packet.putValue("name", name);
        JSONArray participants = new JSONArray();
        String myId = conversation.getClientId();
        List<User> _participants = conversation.getParticipants();
        // The current user is not sent as a participant
        for (User user : _participants) {
            String userId = user.getUserId();
            // A participant is skipped only when both ids are non-null and equal, so with a null
            // client id every participant is sent.
            if (userId != null && myId != null && userId.equals(myId)) {
                continue;
            }
            participants.put(user.getUserId());
        }
        packet.putValue("participants", participants);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * content and messageType are always present. Photo, video, audio, file, location and contact
     * messages add one sub-object named after the type, and any other type sends only the two base
     * fields.
     */
    public static void sendMessageRequest(MilatroClient client, int requestId, Message message) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE);
        packet.putValue("requestId", requestId);
        JSONObject msgData = new JSONObject();
        int type = message.getType();
        try {
            msgData.put("content", message.getText());
            msgData.put("messageType", type);
            switch (type) {
                case Message.TYPE_PHOTO: {
                    JSONObject object = new JSONObject();
                    object.put("filePath", message.getFileUrl());
                    object.put("thumbnail", message.getThumbnailUrl());
                    // A photo's aspect ratio is read from its local file path.
                    object.put("ratio", ImageUtils.getImageAspectRatio(message.getFilePath()));
                    msgData.put("photo", object);
                    break;
                }
                case Message.TYPE_VIDEO: {
                    JSONObject object = new JSONObject();
                    object.put("filePath", message.getFileUrl());
                    object.put("thumbnail", message.getThumbnailUrl());
                    // A video's aspect ratio is read from its thumbnail, not from the video file.
                    object.put("ratio", ImageUtils.getImageAspectRatio(message.getThumbnail()));
                    object.put("duration", message.getDuration());
                    msgData.put("video", object);
                    break;
                }
                case Message.TYPE_AUDIO: {
                    JSONObject object = new JSONObject();
                    object.put("filePath", message.getFileUrl());
                    object.put("duration", message.getDuration());
                    msgData.put("audio", object);
                    break;
                }
                case Message.TYPE_FILE: {
                    JSONObject object = new JSONObject();
                    object.put("filePath", message.getFileUrl());
                    object.put("filename", message.getFileName());
                    object.put("length", message.getFileLength());
                    msgData.put("file", object);
                    break;
                }
                case Message.TYPE_LOCATION: {
                    JSONObject object = new JSONObject();
                    object.put("lat", message.getLatitude());
                    object.put("lon", message.getLongitude());
                    msgData.put("location", object);
                    break;
                }
                case Message.TYPE_CONTACT: {
                    JSONObject object = new JSONObject();
                    object.put("vcard", message.getContact());
                    msgData.put("contact", object);
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        packet.putValue("message", msgData);
        // The type is sent both inside message and at the top level of the packet.
        packet.putValue("type", type);

        packet.putValue("convId", message.getConversationId());
        packet.putValue("localDbId", message.getLocalId());
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Reports a status for a conversation up to the given message, identified by its sequence and
     * creation time; the id comes from the caller.
     */
    public static void messageReportRequest(MilatroClient client, int requestId, Message message, int state) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_REPORT);
        packet.putValue("lastMsgSeq", message.getSequence());
        packet.putValue("lastMsgTimestamp", message.getCreatedAt());
        packet.putValue("status", state);
        packet.putValue("convId", message.getConversationId());
        packet.putValue("requestId", requestId);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Asks for at most count conversations whose last update lies between the two bounds.
     */
    public static void loadConversationRequest(int requestId, MilatroClient client, long lastUpdateGreaterThan, long lastUpdateSmallerThan, int count) {
        Packet packet = new Packet(MessageType.CHAT_CONVERSATION_LOAD);
        packet.putValue("lastUpdateGreater", lastUpdateGreaterThan);
        packet.putValue("lastUpdateSmaller", lastUpdateSmallerThan);
        packet.putValue("limit", count);
        packet.putValue("requestId", requestId);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Loads at most count messages of one conversation within a sequence window; sort is passed
     * through as given.
     */
    public static void loadMessagesRequest(int requestId, MilatroClient client, String conversationId, long seqGreater, long seqSmaller, int count, String sort) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_LOAD);
        packet.putValue("requestId", requestId);
        packet.putValue("seqGreater", seqGreater);
        packet.putValue("seqSmaller", seqSmaller);
        packet.putValue("convId", conversationId);
        packet.putValue("sort", sort);
        packet.putValue("limit", count);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    public static void agentResponseRequest(MilatroClient client, int requestId, String conversationId, boolean accept, int queueNumber) {
        Packet packet = new Packet(MessageType.CHAT_AGENT_RESPONSE);
        packet.putValue("requestId", requestId);
        packet.putValue("convId", conversationId);
        packet.putValue("answer", accept);
        // The accept flag is sent as answer, and queueNumber is sent as channelType.
        packet.putValue("channelType", queueNumber);

        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }
}
