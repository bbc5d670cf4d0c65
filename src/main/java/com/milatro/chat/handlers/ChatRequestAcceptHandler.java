/*
 * Handles the server's reply to accepting a chat request. When r is 0 and answer is true, the
 * stored request for convId is moved to state 2, timestamped, saved and announced to the change
 * listener. A local conversation is then created or updated with flags set to 1 and handed to the
 * callback registered under requestId. A non-zero r goes to that callback as a MilatroError with
 * the server's message, and JSON errors are only printed.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class ChatRequestAcceptHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					int requestId = packet.getInt("requestId");
					int r = packet.getInt("r");
					boolean answer = packet.getBoolean("answer");
					// The callback is looked up before any branch, so both the success path and
					// the error path use the same entry.
					CallbackListener callback = client.callbacks.get(requestId);
					if (r == 0) {
						// If r is 0 but answer is false, or no request row exists for convId,
						// nothing is stored and the callback is never called.
						if (answer) {
							ChangeEventListenter changeEventListener = client.changeEventListener;
							String convId = packet.getString("convId");
							ChatDatabase db = ChatDatabase.getInstance(client.context);
							ChatRequest request = db.getChatRequest(convId, client.getUserId());
							if (request != null) {
								request.setState(2);
								request.setUpdatedAt(System.currentTimeMillis());
								db.updateChatRequest(request);
								if (changeEventListener != null) {
									changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, request));
								}

								Conversation conv = db.getConversation(convId, client.getUserId());
								// A missing conversation is built from the request. The customer
								// becomes both creator and last sender, and lastTimeNewMsg copies
								// updateAt, so both start at the current time.
								if (conv == null) {
									conv = new Conversation();
									conv.flags = 1;
									conv.conversationId = convId;
									conv.clientId = client.getUserId();
									conv.creator = request.getCustomerId();
									conv.participants = request.getParticipants();
									conv.updateAt = System.currentTimeMillis();
									conv.lastTimeNewMsg = conv.getUpdateAt();
									conv.lastMsgType = Message.TYPE_CREATE_CONVERSATION;
									conv.lastMsgSender = request.getCustomerId();
									// rowId is the id returned by the insert, narrowed to int.
									conv.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(conv);
								} else {
									conv.flags = 1;
									db.updateConversation(conv);
								}

								if (callback != null) {
									callback.onSuccess(conv);
								}
							}
						}
					} else {
						if (callback != null) {
							String message = packet.optString("message", "");
							callback.onError(new MilatroError(r, message));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
