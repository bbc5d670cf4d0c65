/*
 * Handles an incoming message packet. It upserts the sender's profile and makes sure both the
 * sender and the current user are participants, advancing the current user's received sequence. It
 * then decodes type-specific fields into a Message marked DELIVERED. The message is reported
 * through EventRequests under a fresh request id, stored, and folded into its conversation, which
 * is updated or newly created. Listeners see the conversation change first and the new message
 * last, and a JSON error aborts the packet and is only printed.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReceivedHandler extends PacketHandler {

	@Override
	public final void handle(final MilatroClient client, final Packet packet) {
		client.executor.execute(new Runnable() {

			@Override
			public final void run() {
				packet.parseJson();
				try {
					ChatDatabase db = ChatDatabase.getInstance(client.context);

					String from = packet.getString("from");
					// A missing displayName or avatarUrl stores an empty string over any stored
					// profile value.
					String displayName = packet.optString("displayName", "");
					String avatarUrl = packet.optString("avatarUrl", "");
					User user = db.getUser(from);
					boolean exists = true;
					if (user == null) {
						user = new User(from);
						exists = false;
					}
					user.setName(displayName);
					user.setAvatarUrl(avatarUrl);
					if (exists) {
						db.updateUser(user);
					} else {
						db.insertUser(user);
					}

					String convId = packet.getString("convId");
					String msgId = packet.getString("msgId");
					long created = packet.getLong("createdTime");
					long seq = packet.getLong("seq");
					int type = packet.getInt("type");
					JSONObject messageObj = (JSONObject) packet.getValue("message");
					// A sender seen for the first time starts with both received and seen at this
					// message's seq. The current user starts with received at seq and seen at 0;
					// if already present, only its received seq moves.
					if (!db.hasParticipant(convId, from)) {
						db.insertParticipant(convId, from, seq, seq);
					}
					if (!db.hasParticipant(convId, client.getUserId())) {
						db.insertParticipant(convId, client.getUserId(), seq, 0);
					} else {
						db.updateReceivedSeq(convId, client.getUserId(), seq);
					}

					String creator = "";
					String convName = packet.optString("convName", "");
					double lat = 0, lon = 0;
					String url = "", thumb = "", fileName = "", vCard = "";
					long fileLength = 0;
					int duration = 0;
					float ratio = 0;
					List<User> participantList = new ArrayList<>();
					// Text defaults to content. Creation and notification types replace it below,
					// and types not listed keep it with all media fields left at their defaults.
					String text = messageObj.optString("content", "");
					switch (type) {
					case Message.TYPE_PHOTO:
						JSONObject photoObj = messageObj.getJSONObject("photo");
						// ratio is read as a double and narrowed to float for imageRatio.
						ratio = (float) photoObj.getDouble("ratio");
						url = photoObj.getString("filePath");
						thumb = photoObj.getString("thumbnail");
						break;
					case Message.TYPE_VIDEO:
						JSONObject videoObj = messageObj.getJSONObject("video");
						ratio = (float) videoObj.getDouble("ratio");
						url = videoObj.getString("filePath");
						thumb = videoObj.getString("thumbnail");
						break;
					case Message.TYPE_AUDIO:
						JSONObject voiceObj = messageObj.getJSONObject("audio");
						url = voiceObj.getString("filePath");
						duration = voiceObj.getInt("duration");
						break;
					case Message.TYPE_FILE:
						JSONObject fileObj = messageObj.getJSONObject("file");
						url = fileObj.getString("filePath");
						fileName = fileObj.getString("filename");
						fileLength = fileObj.getLong("length");
						break;
					case Message.TYPE_LOCATION:
						JSONObject locationObj = messageObj.getJSONObject("location");
						lat = locationObj.getDouble("lat");
						lon = locationObj.getDouble("lon");
						break;
					case Message.TYPE_CONTACT:
						JSONObject contactObj = messageObj.getJSONObject("contact");
						vCard = contactObj.getString("vcard");
						break;
					case Message.TYPE_CREATE_CONVERSATION:
						// Creation messages supply the conversation name, creator and participant
						// ids. The participant users built here carry only their ids.
						convName = messageObj.getString("groupName");
						creator = messageObj.getString("creator");
						JSONArray participantArray = messageObj.getJSONArray("participants");
						for (int i = 0; i < participantArray.length(); i++) {
							String userId = participantArray.getString(i);
							participantList.add(new User(userId));
						}
						text = creator + " đã tạo cuộc trò chuyện";
						break;
					case Message.TYPE_NOTIFICATION:
						int changeType = messageObj.getInt("type");
						if (changeType == 1 || changeType == 2) {
							String sender = packet.optString("displayName", "");
							// The actor falls back to the raw sender id when the packet has no
							// display name.
							if (sender == null || sender.length() == 0) {
								sender = from;
							}
							JSONArray participantArray2 = messageObj.getJSONArray("participants");
							String participants = "";
							// onlyCurrentUser stays true only if every listed user is the current
							// user. In that case the first-person join or leave text is used.
							boolean onlyCurrentUser = true;
							for (int i = 0; i < participantArray2.length(); i++) {
								JSONObject participantJson = participantArray2.getJSONObject(i);
								String userId = participantJson.getString("user");
								if (!userId.equals(client.getUserId())) {
									onlyCurrentUser = false;
								}
								String name = participantJson.optString("displayName");
								if (name == null || name.length() == 0) {
									name = userId;
								}
								participants += name + ",";
							}
							// Drops the trailing comma. For example, users a and b give "a,b," and
							// then "a,b".
							participants = participants.substring(0, participants.length() - 1);
							if (onlyCurrentUser) {
								if (changeType == 1) {
									text = "Bạn đã tham gia cuộc trò chuyện";
								} else {
									text = "Bạn đã rời cuộc trò chuyện";
								}
							} else {
								if (changeType == 1) {
									text = sender + " đã thêm " + participants + " vào cuộc trò chuyện";
								} else {
									text = sender + " đã xóa " + participants + " khỏi cuộc trò chuyện";
								}
							}
						} else {
							// Every change type other than 1 and 2 is treated as a rename read
							// from groupName.
							text = "Cuộc trò chuyện đã được đổi tên thành " + messageObj.getString("groupName");
						}
						break;
					}

					Message msg = new Message();
					msg.conversationId = convId;
					msg.id = msgId;
					msg.setCreatedAt(created);
					msg.senderId = from;
					msg.sequence = seq;
					msg.text = text;
					msg.setType(type);
					msg.msgType = Message.MESSAGE_TYPE_RECEIVE;
					msg.setState(Message.State.DELIVERED);
					msg.setLatitude(lat);
					msg.setLongitude(lon);
					msg.fileUrl = url;
					msg.thumbnailUrl = thumb;
					msg.setDuration(duration);
					msg.imageRatio = ratio;
					msg.setContact(vCard);
					msg.fileName = fileName;
					msg.fileLength = fileLength;
					msg.clientId = client.getUserId();

					int requestId;
					// The shared counter is incremented under CommonState.lock so concurrent
					// handlers never get the same id. For example, a last id of 41 gives 42.
					synchronized (CommonState.lock) {
						requestId = ++CommonState.lastRequestId;
					}
					// The report is sent before the message row is inserted locally.
					EventRequests.messageReportRequest(client, requestId, msg, 1);

					ChatDatabase.getInstance(client.context).insertMessage(msg);

					ChangeEventListenter changeEventListener = client.changeEventListener;

					Conversation conv = db.getConversation(convId, client.getUserId());
					if (conv != null) {
						conv.updateAt = created;
						conv.lastTimeNewMsg = created;
						conv.lastMsgType = type;
						conv.lastMessageText = text;
						conv.lastMsgSender = from;
						// Each received message adds one to the stored unread count.
						conv.totalUnread = conv.getTotalUnread() + 1;
						// A packet without convName keeps the stored name.
						if (type == Message.TYPE_CREATE_CONVERSATION || packet.optString("convName", null) != null) {
							conv.name = convName;
						}
						ChatDatabase.getInstance(client.context).updateConversation(conv);
						if (changeEventListener != null) {
							changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
						}
					} else {
						Conversation c = new Conversation();
						c.conversationId = convId;
						c.clientId = client.getUserId();
						c.name = convName;
						c.creator = creator;
						c.participants = participantList;
						// The conversation is flagged as a group only when more than two
						// participants are known. For non-creation messages the list is empty, so
						// the conversation stays non-group with no participants.
						if (participantList.size() > 2) {
							c.group = true;
						}
						c.updateAt = created;
						c.lastTimeNewMsg = created;
						c.lastMsgType = type;
						c.lastMessageText = text;
						c.lastMsgSender = from;
						c.totalUnread = 1;
						// rowId is the id returned by the insert, narrowed to int.
						c.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(c);
						if (changeEventListener != null) {
							changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, c));
						}
					}

					// This event follows the conversation event, so listeners learn about the
					// conversation before its new message.
					if (changeEventListener != null) {
						changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, msg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
