/*
 * Routes an incoming SDP or ICE candidate signal for a known call, on the client executor. It
 * either applies the signal to the call's media session at once or hands it to enqueueSignal under
 * the key callId + deviceId. Signals for unknown calls, or for calls marked handledElsewhere, are
 * dropped. Outgoing app-to-phone calls apply every signal as remote SDP. Other calls apply a
 * signal only when the call status, the device and the description flags allow it, and queue it
 * otherwise.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.SignalMessage;
import com.milatro.call.MilatroCall;
import com.milatro.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallMediaHandler extends PacketHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.getString("callId");
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call == null || call.handledElsewhere) {
                        return;
                    }
                    // deviceId defaults to "", and then the queue key is just the callId.
                    String deviceId = packet.optString("deviceId", "");
                    String type = packet.getString("type");
                    String data = packet.getString("data");
                    SignalMessage sm = new SignalMessage(type, data);
                    // For incoming calls, every signal overwrites callKeySuffix with the sender's
                    // deviceId, so the latest sender wins.
                    if (!call.outgoing) {
                        call.callKeySuffix = deviceId;
                    }
                    int callStatus;
                    // At status 1000, a voice call becomes a video call if the first
                    // a=group:BUNDLE line of the SDP mentions video, e.g. "a=group:BUNDLE audio
                    // video". The SDP is split on CRLF, and the search stops at the first BUNDLE
                    // line.
                    if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                        JSONObject jsonObject = new JSONObject(data);
                        String sdp = jsonObject.getString("sdp");
                        String[] sdps = sdp.split("\r\n");
                        for (int i = 0; i < sdps.length; i++) {
                            String s = sdps[i];
                            if (s != null && s.contains("a=group:BUNDLE")) {
                                if (s.contains("video")) {
                                    call.setVideoCall(true);
                                }
                                break;
                            }
                        }
                    }
                    if (call.outgoing) {
                        if (call.isAppToPhoneCall()) {
                            // For app-to-phone calls, the data goes to setRemoteSdpFromJson
                            // without any check of type, status or device.
                            JSONObject jsonObject = new JSONObject(sm.data);
                            call.mediaSession.setRemoteSdpFromJson(call, jsonObject);
                        } else {
                            // co the toi truong hop goi di, khong phai appToPhone, callStatus nhan
                            // duoc cua cuoc goi chua phai la OK(200) va PROGRESS_MEDIA(1000),
                            // hoac callKeySuffix khong ton tai / khong khop deviceId. Luc nay tin hieu can dua vao hang doi.
                            callStatus = call.getCallStatus();
                            boolean callStatusNotOk = callStatus != 200 && callStatus != 1000;
                            if (callStatusNotOk || call.callKeySuffix == null || !call.callKeySuffix.equals(deviceId)) {
                                if (call.client != null) {
                                    call.client.enqueueSignal(call.getCallId() + deviceId, sm);
                                }
                                return;
                            }

                            // This point is reached only at status 200 or 1000 and with a deviceId
                            // equal to callKeySuffix.
                            JSONObject jsonObject = new JSONObject(sm.data);
                            if (sm.type.equalsIgnoreCase("sdp")) {
                                call.mediaSession.setRemoteSdpFromJson(call, jsonObject);
                            } else {
                                // Candidates are applied directly only when remoteDescriptionSet
                                // is set, and are queued otherwise.
                                if (call.remoteDescriptionSet) {
                                    call.mediaSession.addIceCandidateFromJson(jsonObject);
                                } else {
                                    if (call.client != null) {
                                        call.client.enqueueSignal(call.getCallId() + deviceId, sm);
                                    }
                                }
                            }
                        }
                    } else {
                        // For incoming calls, every signal is queued until mediaReady is set.
                        // Phone-to-app calls queue all signals here.
                        if (!call.mediaReady || call.isPhoneToAppCall()) {
                            client.enqueueSignal(call.getCallId() + deviceId, sm);
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(sm.data);
                        // Once media is ready, an SDP is applied at once whatever the call status
                        // is.
                        if (sm.type.equalsIgnoreCase("sdp")) {
                            call.mediaSession.setRemoteSdpFromJson(call, jsonObject);
                        } else {
                            callStatus = call.getCallStatus();
                            // A candidate is applied directly only at status 200 or 1000 with
                            // localDescriptionSet set. Anything else goes to the queue.
                            if (callStatus == 200 || callStatus == 1000) {
                                if (call.localDescriptionSet) {
                                    call.mediaSession.addIceCandidateFromJson(jsonObject);
                                    return;
                                }
                            }
                            // Reached for candidates that arrive before status 200 or 1000, or
                            // before the local description is set.
                            client.enqueueSignal(call.getCallId() + deviceId, sm);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
