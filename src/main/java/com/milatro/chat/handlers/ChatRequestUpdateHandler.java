/*
 * Handles a chat-request update packet. It loads the request stored for convId and the current
 * user, moves it to a new state, saves it and announces the update to the change listener. A
 * request that is not found locally is ignored.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class ChatRequestUpdateHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					String convId = packet.getString("convId");
					ChatDatabase db = ChatDatabase.getInstance(client.context);
					ChatRequest request = db.getChatRequest(convId, client.getUserId());
					if (request != null) {
						// Only state 1 moves to 4. Every other state, including 4 itself, becomes
						// 3.
						if (request.getState() == 1) {
							request.setState(4);
						} else {
							request.setState(3);
						}
						db.updateChatRequest(request);
						ChangeEventListenter changeEventListener = client.changeEventListener;
						if (changeEventListener != null) {
							changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, request));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
