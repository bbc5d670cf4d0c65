/*
 * Handles a call-end packet on the client's executor. It finds the call by callId, marks it ENDED
 * with callStatus 487, tells any listener, then hangs the call up. A callId with no known call is
 * ignored, and a JSON error is only printed.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.packet.Packet;

import org.json.JSONException;

public final class CallEndHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					String callId = packet.getString("callId");
					MilatroCall milatroCall = client.callsByCallId.get(callId);
					if (milatroCall != null) {
						milatroCall.signalingState = MilatroCall.SignalingState.ENDED;
						milatroCall.callStatus = 487;
						MilatroCall.MilatroCallListener listener = milatroCall.callListener;
						// The listener runs before hangup, so it already sees the ENDED state and
						// the new status. App-to-phone calls pass "Bye" as the last argument and
						// all other calls pass an empty string.
						if (listener != null) {
							if (milatroCall.isAppToPhoneCall()) {
								listener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
							} else {
								listener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
							}
						}
						milatroCall.hangup();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
