/*
 * Turns a server notice of an incoming call into a registered MilatroCall, on the client executor.
 * The raw packet goes into client.pendingPackets and the call into client.callsByCallId, both
 * under callId and both before onIncomingCall runs. That way the listener and later handlers such
 * as CallMediaHandler can find the call by its id. A missing required field ends in a logged
 * JSONException, and then no call is registered.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.packet.Packet;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds a MilatroCall for an incoming call, registers it, then notifies onIncomingCall. callId,
 * fromNumber, toNumber and fromInternal are required. video defaults to false, and the aliases and
 * custom data default to "".
 */
public final class IncomingCallHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.getString("callId");
                    String from = packet.getString("fromNumber");
                    String to = packet.getString("toNumber");
                    boolean fromInternal = packet.getBoolean("fromInternal");
                    boolean video = packet.optBoolean("video");
                    String fromAlias = packet.optString("fromAlias", "");
                    String toAlias = packet.optString("toAlias", "");
                    String customData = packet.optString("customDataFromYourServer", "");
                    MilatroCall call = new MilatroCall(client, callId, from, to);
                    // A caller that is not internal makes the call phone-to-app, e.g. fromInternal
                    // false gives phoneToApp true, and CallMediaHandler then queues all of that
                    // call's signals.
                    call.phoneToApp = !fromInternal;
                    call.setVideoCall(video);
                    call.fromAlias = fromAlias;
                    call.toAlias = toAlias;
                    call.outgoing = false;
                    call.customData = customData;
                    client.pendingPackets.put(callId, packet);
                    client.callsByCallId.put(callId, call);

                    MilatroConnectionListener connectionListener = client.connectionListener;
                    if (connectionListener != null) {
                        connectionListener.onIncomingCall(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
