package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.IceCandidateMessage;
import com.milatro.call.IceServer;
import com.milatro.call.SdpMessage;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.call.WebRtcSession;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Handles the reply to a call-create request, found in callsById by requestId. On success it
 * binds the server callId, builds the WebRTC session and reports CALLING. On failure it reports
 * onError with r. Both paths end by removing the pending entry.
 */
public final class CallCreateResponseHandler extends PacketHandler {
    /**
     * The reply is processed on client.executor, away from the caller of handle.
     */
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // customData defaults to "" and is copied onto the call on both the success
                    // path and the failure path.
                    String customData = packet.optString("customDataFromYourServer", "");
                    MilatroCall call = client.callsById.get(requestId);
                    String callId;
                    if (r == 0) {
                        callId = packet.getString("callId");
                        // -1 is used when no pending call matches requestId, so the 487 check
                        // below cannot match a missing call.
                        int callStatus = -1;
                        if (call != null) {
                            callStatus = call.getCallStatus();
                        }
                        // When the call already has status 487, a stop request is sent for the new
                        // callId and the pending entry is removed. The method then returns before
                        // the call is added to callsByCallId, so no session is built and no
                        // listener is told.
                        if (callStatus == 487) {
                            EventRequests.stopCallRequest(client, callId);
                            client.callsById.remove(requestId);
                            return;
                        }

                        String toType = packet.getString("toType");
                        // toType "external" in any letter case makes the call app-to-phone, e.g.
                        // "External" gives true and "internal" gives false.
                        boolean appToPhone = toType.equalsIgnoreCase("external");
                        // iceServers must be a JSON array whose elements each have urls, username
                        // and credential. A missing key throws, the catch logs it, and the
                        // callsById entry is not removed because the removal at the end is
                        // skipped.
                        JSONArray iceServerArray = (JSONArray) packet.getValue("iceServers");
                        LinkedList<IceServer> iceServers = new LinkedList<IceServer>();
                        for (int i = 0; i < iceServerArray.length(); i++) {
                            JSONObject json = iceServerArray.getJSONObject(i);
                            IceServer iceServer = new IceServer(json.getString("urls"), json.getString("username"), json.getString("credential"));
                            iceServers.add(iceServer);
                        }

                        if (call != null) {
                            call.signalingState = MilatroCall.SignalingState.CALLING;
                            call.callId = callId;
                            call.appToPhone = appToPhone;
                            call.customData = customData;
                            // The call is registered under the server callId before the session
                            // starts, so handlers that look calls up by callId can find it from
                            // here on.
                            client.callsByCallId.put(callId, call);

                            // The listener closures capture callId and call, and turn every local
                            // SDP and ICE candidate into a packet sent through
                            // client.packetSender.
                            WebRtcSession webRtcSession = new WebRtcSession(call, iceServers, new WebRtcSession.Listener() {
                                @Override
                                public void onSdp(SdpMessage message) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("sdp", message.sdp);
                                        // An SDP type other than the three mapped here is sent
                                        // with no "type" key in data.
                                        if (message.type == SdpMessage.Type.OFFER) {
                                            data.put("type", "offer");
                                        } else if (message.type == SdpMessage.Type.ANSWER) {
                                            data.put("type", "answer");
                                        } else if (message.type == SdpMessage.Type.PRANSWER) {
                                            data.put("type", "pranswer");
                                        }
                                        // SDP and candidates share the CALL_SDP_CANDIDATE message
                                        // type and are told apart by the packet's "type" value,
                                        // "sdp" or "candidate".
                                        Packet senderPacket = new Packet(MessageType.CALL_SDP_CANDIDATE);
                                        senderPacket.putValue("callId", callId);
                                        senderPacket.putValue("data", data);
                                        synchronized (CommonState.lock) {
                                            senderPacket.putValue("requestId", ++CommonState.lastRequestId);
                                        }
                                        senderPacket.putValue("type", "sdp");
                                        client.packetSender.send(senderPacket);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onIceCandidate(IceCandidateMessage candidate) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("sdpMid", candidate.sdpMid);
                                        data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                                        data.put("candidate", candidate.candidate);
                                        Packet senderPacket = new Packet(MessageType.CALL_SDP_CANDIDATE);
                                        senderPacket.putValue("callId", callId);
                                        // Each outgoing signal takes a fresh request id from the
                                        // shared counter under CommonState.lock.
                                        synchronized (CommonState.lock) {
                                            senderPacket.putValue("requestId", ++CommonState.lastRequestId);
                                        }
                                        senderPacket.putValue("type", "candidate");
                                        senderPacket.putValue("data", data);
                                        client.packetSender.send(senderPacket);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSignalingState(int type) {
                                    // On CONNECTED, status 200 is raised to 1000 and any other
                                    // status is left unchanged. The listener gets
                                    // MediaState.CONNECTED either way.
                                    if (type == WebRtcSession.Listener.SignalType.CONNECTED) {
                                        if (call.getCallStatus() == 200) {
                                            call.callStatus = 1000;
                                        }
                                        MilatroCallListener callListener = call.callListener;
                                        if (callListener != null) {
                                            callListener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
                                        }
                                    }
                                    if (type == WebRtcSession.Listener.SignalType.DISCONNECTED) {
                                        MilatroCallListener callListener = call.callListener;
                                        if (callListener != null) {
                                            callListener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
                                        }
                                    }
                                }

                                @Override
                                public void onRemoteStream(MediaStream stream) {
                                    // The remote stream is stored before the listener runs.
                                    // Afterwards the call's current mute flag is applied to
                                    // mediaSession again.
                                    call.remoteStream = stream;
                                    MilatroCallListener callListener = call.callListener;
                                    if (callListener != null) {
                                        callListener.onRemoteStream(call);
                                    }
                                    call.mediaSession.setMuted(call.isMute());
                                }
                            });
                            // mediaSession is assigned before start(true), so listener callbacks
                            // that use call.mediaSession, such as onRemoteStream, find it set.
                            call.mediaSession = webRtcSession;
                            webRtcSession.start(true);
                            // The shared count of media sessions goes up by one for each session
                            // started here.
                            CommonState.mediaSessionCount++;

                            final MilatroCallListener callListener = call.callListener;
                            if (callListener != null) {
                                int sipResCode = -1;
                                String sipResMsg = "";
                                // The SIP code and text stay -1 and "" unless the call is
                                // app-to-phone, which reports 100 "Trying".
                                if (call.isAppToPhoneCall()) {
                                    sipResCode = 100;
                                    sipResMsg = "Trying";
                                }
                                callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", sipResCode, sipResMsg);
                            }
                        }
                    } else {
                        // This text stays for any r without a case, e.g. r = 12 reports "Can not
                        // make a call." with code 12.
                        String message = "Can not make a call.";
                        switch (r) {
                            case 1:
                                message = "answer_url is empty.";
                                break;
                            case 2:
                                message = "answer_url SCCO format is incorrect.";
                                break;
                            case 3:
                                message = "To type is not internal or external.";
                                break;
                            case 4:
                                message = "From number not found.";
                                break;
                            case 5:
                                message = "From number is not your account's answer.";
                                break;
                            case 6:
                                message = "Sip trunk not found.";
                                break;
                            case 7:
                                message = "Sip trunk is not linked to your account.";
                                break;
                            case 8:
                                message = "Your balance is not enough to make a call.";
                                break;
                            case 9:
                                message = "Can not connect to charging server.";
                                break;
                            case 10:
                                message = "Pricing table is not configured.";
                                break;
                            case 11:
                                message = "This call is blocked.";
                                break;
                        }
                        // With no pending call, a failure reply only leads to the removal below.
                        if (call != null) {
                            call.customData = customData;
                            final MilatroCallListener callListener = call.callListener;
                            if (callListener != null) {
                                callListener.onError(call, r, message);
                            }
                        }
                    }
                    // Both branches end here, except the early 487 return, which removes the entry
                    // itself, and any exception, which skips the removal.
                    client.callsById.remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
