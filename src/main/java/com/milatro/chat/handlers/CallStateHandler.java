/*
 * Applies a call state code from the server to the call with that callId, on the client executor.
 * The code is stored as callStatus and mapped to a SignalingState, a reason and SIP text. The
 * listener then gets onSignalingStateChange, and any code of 400 or more ends with hangup. On 200,
 * the answering deviceId becomes callKeySuffix. For outgoing calls, a second task then applies the
 * SDP and candidates held under callId + deviceId. The SIP code and text reach the listener only
 * for app-to-phone calls.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.SignalMessage;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.call.WebRtcSession;
import com.milatro.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallStateHandler extends PacketHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parseJson();
                try {
                    final String callId = packet.getString("callId");
                    final int code = packet.getInt("code");
                    final String deviceId = packet.optString("deviceId", "");
                    // CALLING is the default, so a code under 400 without a case, e.g. 181, keeps
                    // CALLING with an empty reason.
                    MilatroCall.SignalingState signalingState = MilatroCall.SignalingState.CALLING;
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call != null) {
                        final WebRtcSession session = call.mediaSession;
                        String reason = "";

                        int sipResCode = -1; // default
                        String sipResMsg = "";

                        // For other calls, sipResCode stays -1 and sipResMsg is blanked before the
                        // listener runs.
                        if (call.isAppToPhoneCall()) {
                            sipResCode = code;
                        }

                        // The raw code is stored before the switch, and for 200 it may be
                        // overwritten with 1000 just below.
                        call.callStatus = code;
                        switch (code) {
                            case 100:
                                signalingState = MilatroCall.SignalingState.CALLING;
                                sipResMsg = "Trying";
                                reason = "Calling";
                                break;
                            case 183:
                                signalingState = MilatroCall.SignalingState.RINGING;
                                sipResMsg = "Session Progress";
                                reason = "Ringing";
                                break;
                            case 180:
                                signalingState = MilatroCall.SignalingState.RINGING;
                                sipResMsg = "Ringing";
                                reason = "Ringing";
                                break;
                            case 200:
                                signalingState = MilatroCall.SignalingState.ANSWERED;
                                call.callKeySuffix = deviceId;
                                sipResMsg = "OK";
                                reason = "Starting";
                                // The status becomes 1000 at once only if the session is already
                                // ready. Otherwise it stays 200 until the CONNECTED callback in
                                // CallCreateResponseHandler raises it.
                                if (call.mediaSession.ready) {
                                    call.callStatus = 1000;
                                }
                                if (call.outgoing) {
                                    // For outgoing calls, signals queued before the answer are
                                    // replayed in a separate executor task. The pending SDP under
                                    // callId + deviceId goes first, then queued candidates if
                                    // remoteDescriptionSet is set.
                                    client.executor.execute(new Runnable() {

                                        @Override
                                        public void run() {
                                            String key = callId + deviceId;
                                            SignalMessage pendingSdp = client.sdpMessages.get(key);
                                            if (pendingSdp != null) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(pendingSdp.data);
                                                    session.setRemoteSdpFromJson(call, jsonObject);
                                                    // The pending SDP is removed only after it parses. A
                                                    // malformed entry stays in sdpMessages.
                                                    client.sdpMessages.remove(key);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Candidates are drained only if the remote
                                            // description is set at this moment; otherwise they
                                            // stay queued. A candidate that fails to parse has
                                            // already been polled off the queue, so it is logged
                                            // and lost.
                                            if (call.remoteDescriptionSet) {
                                                LinkedBlockingQueue<SignalMessage> queue = client.pendingSignals.get(key);
                                                while (queue != null && !queue.isEmpty()) {
                                                    SignalMessage candidate = queue.poll();
                                                    try {
                                                        JSONObject candidateJson = new JSONObject(candidate.data);
                                                        session.addIceCandidateFromJson(candidateJson);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                break;
                            case 486:
                            // 486 and 603 both map to BUSY with the same text.
                            case 603:
                                signalingState = MilatroCall.SignalingState.BUSY;
                                sipResMsg = "Busy Here";
                                reason = "Busy Here";
                                break;
                            default:
                                // Codes of 400 or more other than 486 and 603 end the call with
                                // empty SIP text, e.g. 480 gives ENDED and "Ended".
                                if (code >= 400) {
                                    signalingState = MilatroCall.SignalingState.ENDED;
                                    sipResMsg = "";
                                    reason = "Ended";
                                }
                                break;
                        }
                        call.signalingState = signalingState;
                        MilatroCallListener callListener = call.callListener;
                        if (callListener != null) {
                            if (!call.isAppToPhoneCall()) {
                                sipResMsg = "";
                            }
                            callListener.onSignalingStateChange(call, signalingState, reason, sipResCode, sipResMsg);
                        }

                        // Any code of 400 or more, which includes 486 and 603, hangs up the call,
                        // and it does so after the listener has seen BUSY or ENDED.
                        if (code == 486 || code == 603 || code >= 400) {
                            call.hangup();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
