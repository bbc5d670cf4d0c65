/*
 * Keeps local calls in step with events the server reports from another device. Only packets whose
 * type is CALL_STATE or CALL_END are acted on; their data object's callId selects the call in
 * client.callsByCallId. CALL_END, and CALL_STATE codes 486 and 200, mark the call handled
 * elsewhere, set its signalingState, notify its listener and release its resources. Codes 183 and
 * 180 only set RINGING and notify. Other types, other codes and unknown call ids are ignored.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtherDeviceMessageHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String type = packet.getString("type");
                    // Any other type string is dropped without reading data.
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject data = (JSONObject) packet.getValue("data");
                        String callId = data.getString("callId");
                        MilatroCall call = client.callsByCallId.get(callId);
                        // An unknown callId is ignored.
                        if (call != null) {
                            MilatroCall.MilatroCallListener callListener = call.callListener;
                            if (type.equals("CALL_END")) {
                                MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                                String reason = "This call is ended from another device.";
                                // handledElsewhere and signalingState are set before the listener
                                // runs, so the listener can read the new state from the call
                                // object.
                                call.handledElsewhere = true;
                                call.signalingState = state;
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, state, reason);
                                }
                                // Ending passes true to releaseResources, as rejection does; an
                                // answer passes false.
                                call.releaseResources(true);
                            } else if (type.equals("CALL_STATE")) {
                                // getInt throws when code is absent, which ends handling through
                                // the catch with no state change.
                                int code = data.getInt("code");
                                // Code 486 becomes BUSY with a rejection reason, 200 becomes
                                // ANSWERED, and 183 and 180 both become RINGING with the same
                                // reason.
                                if (code == 486) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                                    String reason = "This call is rejected from another device.";
                                    call.handledElsewhere = true;
                                    call.signalingState = state;
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.releaseResources(true);
                                } else if (code == 200) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                                    String reason = "This call is answered from another device.";
                                    call.handledElsewhere = true;
                                    call.signalingState = state;
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.releaseResources(false);
                                } else if (code == 183) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    // Ringing sets neither handledElsewhere nor releases
                                    // resources, so the call stays live here and a later
                                    // CALL_STATE or CALL_END can still finish it.
                                    call.signalingState = state;
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                } else if (code == 180) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.signalingState = state;
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
