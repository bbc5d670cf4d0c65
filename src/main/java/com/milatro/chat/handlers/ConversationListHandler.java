/*
 * Handles the server's reply to a conversation-list request by turning each listConvs entry into a
 * Conversation. Each entry's participants and their sequences are upserted into ChatDatabase.
 * Message states are then advanced to the highest sequences that other users have received or
 * seen. The conversation row is inserted, or merged with the stored row. The list is sorted newest
 * first and passed to the callback under requestId, while a non-zero r or any JSONException sends
 * an error to that callback instead.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					int r = packet.getInt("r");
					int requestId = packet.getInt("requestId");
					CallbackListener listener = client.callbacks.get(requestId);
					List<Conversation> conversations = new ArrayList<>();
					if (r == 0) {
						ChatDatabase db = ChatDatabase.getInstance(client.context);
						JSONArray listConvs = (JSONArray) packet.getValue("listConvs");
						// Any missing required field throws JSONException. That abandons the whole
						// list, and the catch below reports an error.
						for (int i = 0; i < listConvs.length(); i++) {
							JSONObject convJson = listConvs.getJSONObject(i);
							String convId = convJson.getString("convId");
							String localId = convJson.optString("localDbId");
							long lastTimeNewMsg = convJson.getLong("lastTimeNewMsg");
							int lastMsgType = convJson.getInt("lastMsgType");
							int unread = convJson.getInt("unread");
							long lastUpdate = convJson.getLong("lastUpdate");
							String creator = "";

							JSONObject lastMsg = convJson.getJSONObject("lastMsg");
							String lastMessageText = lastMsg.optString("content", "");
							// Notifications get readable text in place of the raw content, and
							// creation messages only supply the creator. Every other type keeps
							// content as its text.
							switch (lastMsgType) {
							case Message.TYPE_NOTIFICATION:
								int changeType = lastMsg.getInt("type");
								// Types 1 and 2 build add and remove text. The actor comes from
								// addedby or removedBy and is replaced by the stored user's name
								// when that name is non-empty. Type 3 builds rename text from
								// groupName.
								if (changeType == 1 || changeType == 2) {
									String sender = changeType == 1 ? lastMsg.getString("addedby") : lastMsg.getString("removedBy");
									User senderUser = db.getUser(sender);
									if (senderUser != null) {
										String senderName = senderUser.getName();
										if (senderName != null && senderName.length() > 0) {
											sender = senderName;
										}
									}
									JSONArray participantArray = lastMsg.getJSONArray("participants");
									String participants = "";
									for (int j = 0; j < participantArray.length(); j++) {
										JSONObject participantJson = participantArray.getJSONObject(j);
										String name = participantJson.optString("displayName");
										if (name == null || name.length() == 0) {
											name = participantJson.getString("user");
										}
										participants += name + ",";
									}
									// Each name was appended with a comma, and this drops the last
									// one. For example, names a and b give "a,b," and then "a,b".
									participants = participants.substring(0, participants.length() - 1);
									if (changeType == 1) {
										lastMessageText = sender + " đã thêm " + participants + " vào cuộc trò chuyện";
									} else {
										lastMessageText = sender + " đã xóa " + participants + " khỏi cuộc trò chuyện";
									}
								} else if (changeType == 3) {
									String newName = lastMsg.getString("groupName");
									lastMessageText = "Cuộc trò chuyện đã được đổi tên thành " + newName;
								}
								break;
							case Message.TYPE_CREATE_CONVERSATION:
								creator = lastMsg.getString("creator");
								break;
							}

							boolean isGroup = convJson.getBoolean("isGroup");
							// Non-group conversations are always distinct. Groups read isDistinct,
							// which defaults to true.
							boolean distinct = true;
							if (isGroup) {
								distinct = convJson.optBoolean("isDistinct", true);
							}
							String lastMsgSender = convJson.optString("lastMsgSender");
							String convName = convJson.getString("convName");
							JSONArray participants = convJson.getJSONArray("participants");
							long lastSeq = convJson.getLong("convLastSeq");

							Conversation conv = new Conversation();
							conv.conversationId = convId;
							conv.localId = localId;
							conv.lastTimeNewMsg = lastTimeNewMsg;
							conv.lastMsgType = lastMsgType;
							conv.totalUnread = unread;
							conv.updateAt = lastUpdate;
							conv.lastMessageText = lastMessageText;
							conv.group = isGroup;
							conv.distinct = distinct;
							conv.lastMsgSender = lastMsgSender;
							conv.name = convName;
							conv.lastSequence = lastSeq;

							// Only other participants count toward maxReceived and maxSeen. Both
							// stay 0 when no one else is listed.
							long maxReceived = 0, maxSeen = 0;
							List<User> users = new ArrayList<>();
							for (int j = 0; j < participants.length(); j++) {
								JSONObject participant = participants.getJSONObject(j);
								String userId = participant.getString("user");
								long receivedSeq = participant.getLong("lastMsgSeqReceived");
								long seenSeq = participant.getLong("lastMsgSeqSeen");
								if (!userId.equals(client.getUserId())) {
									if (receivedSeq > maxReceived) {
										maxReceived = receivedSeq;
									}
									if (seenSeq > maxSeen) {
										maxSeen = seenSeq;
									}
								}
								String displayName = participant.optString("displayName", "");
								String avatarUrl = participant.optString("avatarUrl", "");
								User user = db.getUser(userId);
								boolean exists = true;
								if (user == null) {
									user = new User(userId);
									exists = false;
								}
								// Server values overwrite the stored name and avatar. When the
								// fields are absent, empty strings are written.
								user.setName(displayName);
								user.setAvatarUrl(avatarUrl);
								if (exists) {
									db.updateUser(user);
								} else {
									db.insertUser(user);
								}
								if (db.hasParticipant(convId, userId)) {
									db.updateParticipantSeqs(convId, userId, receivedSeq, seenSeq);
								} else {
									db.insertParticipant(convId, userId, receivedSeq, seenSeq);
								}
								users.add(user);
							}

							// Passes state 1 with maxReceived and state 2 with maxSeen, both
							// scoped to this conversation and the current user. Received is
							// applied before seen.
							db.updateMessageState(1, maxReceived, convId, client.getUserId(), 0);
							db.updateMessageState(2, maxSeen, convId, client.getUserId(), 0);

							conv.participants = users;
							conv.creator = creator;
							conv.clientId = client.getUserId();

							Conversation storedConv = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
							if (storedConv == null) {
								conv.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(conv);
							} else {
								conv.rowId = storedConv.rowId;
								// When the stored row is newer, its update time, last message type
								// and last new-message time are kept, so an older server entry
								// cannot roll them back. All other fields still take the server's
								// values.
								if (storedConv.getUpdateAt() > conv.getUpdateAt()) {
									conv.updateAt = storedConv.getUpdateAt();
									conv.lastMsgType = storedConv.getLastMsgType();
									conv.lastTimeNewMsg = storedConv.getLastTimeNewMsg();
								}
								ChatDatabase.getInstance(client.context).updateConversation(conv);

								String oldId = storedConv.getLocalId();
								// If localDbId changed, existing messages are moved from the old
								// local id to the new one.
								if (!localId.equals(oldId)) {
									ChatDatabase.getInstance(client.context).updateMessageConvLocalId(oldId, localId);
								}
							}
							conversations.add(conv);
						}

						// Newest first
						Collections.sort(conversations, new Comparator<Conversation>() {

							@Override
							public final int compare(Conversation o1, Conversation o2) {
								// Sorts by updateAt, descending. Equal times compare as 0, and
								// Collections.sort is stable, so ties keep the server's order.
								if (o1.getUpdateAt() > o2.getUpdateAt()) {
									return -1;
								}
								return o1.getUpdateAt() == o2.getUpdateAt() ? 0 : 1;
							}
						});

						if (listener != null) {
							listener.onSuccess(conversations);
						}
					} else {
						if (listener != null) {
							listener.onError(new MilatroError(r, "Failed to load conversations"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The request id is re-read with optInt because the earlier getInt may be what
					// threw. A missing id falls back to 0.
					CallbackListener listener = client.callbacks.get(packet.optInt("requestId", 0));
					if (listener != null) {
						listener.onError(new MilatroError(-1, "Failed to load conversations"));
					}
				}
			}
		});
	}
}
