package com.milatro.standin;

import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call part of the chat server stand-in (see ChatServer), for this project's tests: a call id per
 * call, and routing of its start, states, SDP and candidates, stop, DTMF, info and transfer
 * between the two parties and to the callee's other devices. A call from a phone is started on
 * the stand-in itself (callFromPhone), which then plays the phone's side: it offers one audio
 * track and takes whatever the app sends back.
 */
final class CallService {
    static final String PHONE_DEVICE = "phone";

    final ChatServer server;
    private final Map<String, Call> calls = new HashMap<>();
    private int ids;

    static final class Call {
        String id;
        /** The calling user, or the phone number of a call from a phone. */
        String from;
        String to;
        boolean video;
        boolean fromPhone;
        ChatServer.Client caller;
        /** The callee's device that answered, or null while it rings. */
        ChatServer.Client answered;
        boolean ended;
    }

    CallService(ChatServer server) {
        this.server = server;
    }

    static JSONArray iceServers() throws JSONException {
        return new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478").put("username", "").put("credential", ""));
    }

    /** The clients of the party across from the sender. */
    List<ChatServer.Client> others(Call call, ChatServer.Client sender) {
        List<ChatServer.Client> found = new ArrayList<>();
        if (sender == call.caller) {
            if (call.answered != null) {
                found.add(call.answered);
            } else {
                found.addAll(server.clientsOf(call.to));
            }
        } else if (call.caller != null) {
            found.add(call.caller);
        }
        return found;
    }

    /** Tells the sender's other devices what it did with the call. */
    void toOtherDevices(ChatServer.Client sender, String type, JSONObject data) {
        Packet packet = new Packet(MessageType.MSG_FROM_OTHER_DEVICE);
        packet.putValue("type", type);
        packet.putValue("data", data);
        for (ChatServer.Client client : server.clientsOf(sender.userId)) {
            if (client != sender) {
                client.send(packet);
            }
        }
    }

    boolean party(Call call, ChatServer.Client client) {
        return call.caller == client || (call.to.equals(client.userId) && (call.answered == null || call.answered == client));
    }

    void ring(Call call) throws JSONException {
        String[] from = server.chat.user(call.from);
        String[] to = server.chat.user(call.to);
        Packet incoming = new Packet(MessageType.CALL_START_FROM_SERVER);
        incoming.putValue("callId", call.id);
        incoming.putValue("fromNumber", call.from);
        incoming.putValue("toNumber", call.to);
        incoming.putValue("fromInternal", !call.fromPhone);
        incoming.putValue("video", call.video);
        incoming.putValue("fromAlias", call.fromPhone ? call.from : from[0]);
        incoming.putValue("toAlias", to[0]);
        incoming.putValue("customDataFromYourServer", "");
        incoming.putValue("iceServers", iceServers());
        for (ChatServer.Client client : server.clientsOf(call.to)) {
            client.send(incoming);
            if (call.fromPhone) {
                client.send(phoneOffer(call));
            }
        }
    }

    /** The phone's offer of one audio track, as the phone's gateway would send it. */
    static Packet phoneOffer(Call call) throws JSONException {
        String sdp = "v=0\r\no=- " + call.id.hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE audio\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\n"
                + "a=msid:" + call.from + " " + call.from + "-audio\r\n";
        Packet offer = new Packet(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER);
        offer.putValue("callId", call.id);
        offer.putValue("type", "sdp");
        offer.putValue("data", new JSONObject().put("type", "offer").put("sdp", sdp).toString());
        offer.putValue("deviceId", PHONE_DEVICE);
        return offer;
    }

    void callFromPhone(String phoneNumber, String userId) throws JSONException {
        Call call = new Call();
        call.id = "call-" + (++ids);
        call.from = phoneNumber;
        call.to = userId;
        call.fromPhone = true;
        calls.put(call.id, call);
        ring(call);
    }

    void handle(ChatServer.Client client, MessageType type, Packet request) throws JSONException {
        JSONObject json = request.json;
        Call call = calls.get(json.optString("callId"));
        boolean live = call != null && !call.ended && party(call, client);
        switch (type) {
            case CALL_START: {
                String to = json.optString("toNumber");
                int r = !server.chat.users.containsKey(to) ? 3 : !client.userId.equals(json.optString("fromNumber")) ? 5 : 0;
                Packet answer = new Packet(type);
                answer.putValue("r", r);
                answer.putValue("requestId", json.opt("requestId"));
                if (r == 0) {
                    call = new Call();
                    call.id = "call-" + (++ids);
                    call.from = client.userId;
                    call.to = to;
                    call.video = json.optBoolean("video");
                    call.caller = client;
                    calls.put(call.id, call);
                    answer.putValue("callId", call.id);
                    answer.putValue("toType", "internal");
                    answer.putValue("iceServers", iceServers());
                    answer.putValue("customDataFromYourServer", "");
                }
                client.send(answer);
                if (r == 0) {
                    ring(call);
                }
                break;
            }
            case CALL_SDP_CANDIDATE: {
                if (!live) {
                    break;
                }
                Packet signal = new Packet(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER);
                signal.putValue("callId", call.id);
                signal.putValue("type", json.optString("type"));
                signal.putValue("data", String.valueOf(json.opt("data")));
                signal.putValue("deviceId", client.deviceId);
                for (ChatServer.Client other : others(call, client)) {
                    other.send(signal);
                }
                break;
            }
            case CALL_STATE: {
                int code = json.optInt("code");
                Packet answer = new Packet(type);
                answer.putValue("callId", json.optString("callId"));
                boolean elsewhere = call != null && call.answered != null && call.answered != client && call.to.equals(client.userId);
                answer.putValue("r", elsewhere ? 2 : live ? 0 : 1);
                client.send(answer);
                if (!live) {
                    break;
                }
                if (code == 200 && client != call.caller) {
                    call.answered = client;
                }
                Packet state = new Packet(MessageType.CALL_STATE_FROM_SERVER);
                state.putValue("callId", call.id);
                state.putValue("code", code);
                state.putValue("deviceId", client.deviceId);
                for (ChatServer.Client other : others(call, client)) {
                    other.send(state);
                }
                toOtherDevices(client, "CALL_STATE", new JSONObject().put("callId", call.id).put("code", code));
                call.ended = code >= 400;
                break;
            }
            case CALL_STOP: {
                Packet answer = new Packet(type);
                answer.putValue("r", live ? 0 : 1);
                answer.putValue("callId", json.optString("callId"));
                client.send(answer);
                if (!live) {
                    break;
                }
                call.ended = true;
                Packet stop = new Packet(MessageType.CALL_STOP_FROM_SERVER);
                stop.putValue("callId", call.id);
                for (ChatServer.Client other : others(call, client)) {
                    other.send(stop);
                }
                toOtherDevices(client, "CALL_END", new JSONObject().put("callId", call.id));
                break;
            }
            case CALL_DTMF: {
                boolean answered = live && (call.answered != null || call.fromPhone);
                Packet answer = new Packet(type);
                answer.putValue("r", answered && json.optString("digits").matches("[0-9*#]+") ? 0 : 1);
                answer.putValue("requestId", json.opt("requestId"));
                client.send(answer);
                break;
            }
            case CALL_INFO: {
                if (!live) {
                    break;
                }
                Packet info = new Packet(MessageType.CALL_INFO_FROM_SERVER);
                info.putValue("callId", call.id);
                info.putValue("info", json.optJSONObject("info"));
                for (ChatServer.Client other : others(call, client)) {
                    other.send(info);
                }
                break;
            }
            case TRANSFER_CALL: {
                JSONObject to = json.optJSONObject("to");
                String target = to == null ? "" : to.optString("number");
                int r = call == null || call.ended ? 1 : !party(call, client) ? 3 : !call.fromPhone ? 6
                        : !server.chat.users.containsKey(target) ? 2 : 0;
                Packet answer = new Packet(type);
                answer.putValue("r", r);
                answer.putValue("requestId", json.opt("requestId"));
                client.send(answer);
                if (r == 0) {
                    // the phone's leg leaves this user and rings the target
                    Packet stop = new Packet(MessageType.CALL_STOP_FROM_SERVER);
                    stop.putValue("callId", call.id);
                    client.send(stop);
                    call.to = target;
                    call.answered = null;
                    ring(call);
                }
                break;
            }
            default:
                break;
        }
    }
}
