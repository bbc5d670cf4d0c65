/*
 * Handles the server's acknowledgement of a sent message. The status listener registered in
 * CommonState under requestId is told of success, or given a MilatroError when r is non-zero. On
 * success, the local message found by localDbId gets its server id, conversation, creation time
 * and sequence, and is marked SENT. It is rewritten in the messages table by local_id and
 * announced to the change listener. Finally, the conversation's timestamps move to the server's
 * creation time.
 */
package com.milatro.chat.handlers;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import org.json.JSONException;

public final class MessageSentHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					int r = packet.getInt("r");
					int requestId = packet.getInt("requestId");
					StatusListener listener = CommonState.statusListeners.get(requestId);
					if (r == 0) {
						ChatDatabase db = ChatDatabase.getInstance(client.context);
						// Success is reported before the local row changes, so the listener can
						// run while the message is not yet SENT locally.
						if (listener != null) {
							listener.onSuccess();
						}

						String convId = packet.getString("convId");
						String localId = packet.getString("localDbId");
						String msgId = packet.getString("msgId");
						int seq = packet.getInt("seq");
						long created = packet.getLong("created");

						Message msg = db.getMessage(localId, client.getUserId(), true);
						// If there is no local row for localDbId, the acknowledgement is still
						// reported to the listener but nothing else happens.
						if (msg == null) {
							return;
						}
						msg.conversationId = convId;
						msg.localId = localId;
						msg.id = msgId;
						msg.setCreatedAt(created);
						msg.updateAt = created;
						msg.sequence = seq;
						msg.setState(Message.State.SENT);

						// Store the server-assigned values on the local message row
						ContentValues values = new ContentValues();
						values.put("message_id", msg.getId());
						values.put("conversation_id", msg.getConversationId());
						values.put("server_created_at", msg.getCreatedAt());
						values.put("update_at", msg.getUpdateAt());
						values.put("state", msg.getState().getValue());
						values.put("sequence", msg.getSequence());
						values.put("text", msg.getText());
						db.writableDb.update("messages", values, "local_id = ?", new String[] {msg.getLocalId()});

						ChangeEventListenter changeEventListener = client.changeEventListener;
						if (changeEventListener != null) {
							changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, msg));
						}

						Conversation conv = db.getConversation(convId, client.getUserId());
						// Only updateAt and lastTimeNewMsg change here. Unread count and
						// last-message fields keep their stored values, and no conversation change
						// event is sent.
						if (conv != null) {
							conv.updateAt = created;
							conv.lastTimeNewMsg = created;
							db.updateConversation(conv);
						}
					} else {
						if (listener != null) {
							listener.onError(new MilatroError(r, "Failed to send a message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
