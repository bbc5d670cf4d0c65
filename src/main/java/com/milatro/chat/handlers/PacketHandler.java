/*
 * Maps wire message-type codes to one handler instance per type. The static handlers map is filled
 * once when the class loads, keyed by each MessageType's short code, and a looked-up handler is
 * then asked to handle a packet for a given client. These handler objects keep no fields of their
 * own and are shared across calls. The state they need comes from the client passed to handle and
 * from shared stores such as CommonState.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.HashMap;
import java.util.Map;

public abstract class PacketHandler {
    /**
     * Filled only in the static initializer below; the JVM completes class initialization before
     * any other thread can use the class, so later lookups see every entry.
     */
    public static final Map<Short, PacketHandler> handlers = new HashMap<>();

    static {
        // Each code must be unique: a second put with the same key would silently replace the
        // earlier handler.
        handlers.put(MessageType.PING.code, new PingHandler());
        handlers.put(MessageType.AUTHEN.code, new AuthHandler());
        // Replies to client requests and messages started by the server use separate codes, so
        // CALL_START and CALL_START_FROM_SERVER reach different handlers.
        handlers.put(MessageType.CALL_START.code, new CallCreateResponseHandler());
        handlers.put(MessageType.CALL_STATE_FROM_SERVER.code, new CallStateHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallMediaHandler());
        handlers.put(MessageType.CALL_STOP.code, new CallAckHandler());
        handlers.put(MessageType.CALL_STOP_FROM_SERVER.code, new CallEndHandler());
        handlers.put(MessageType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        handlers.put(MessageType.CALL_DTMF.code, new DtmfResponseHandler());
        handlers.put(MessageType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
        handlers.put(MessageType.MSG_FROM_OTHER_DEVICE.code, new OtherDeviceMessageHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushRegisterHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushUnregisterHandler());
        handlers.put(MessageType.CALL_STATE.code, new CallErrorHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE.code, new CustomMessageHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
        handlers.put(MessageType.TRANSFER_CALL.code, new TransferCallHandler());
        handlers.put(MessageType.VIDEO_CONFERENCE_MAKE_ROOM.code, new MakeRoomHandler());
        handlers.put(MessageType.VIDEO_CONFERENCE_JOIN_ROOM.code, new JoinRoomHandler());

        // Chat conversation, message, user and participant codes follow.
        handlers.put(MessageType.CHAT_CREATE_CONVERSATION.code, new CreateConversationHandler());
        handlers.put(MessageType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_LOAD.code, new ConversationListHandler());
        handlers.put(MessageType.CHAT_MESSAGE.code, new MessageSentHandler());
        handlers.put(MessageType.CHAT_MESSAGE_FROM_SERVER.code, new MessageReceivedHandler());
        handlers.put(MessageType.CHAT_MESSAGE_LOAD.code, new MessageHistoryHandler());
        handlers.put(MessageType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageUpdateHandler());
        handlers.put(MessageType.CHAT_MESSAGE_REPORT.code, new MessageReportHandler());
        handlers.put(MessageType.GET_USER_INFO.code, new GetUserInfoHandler());
        handlers.put(MessageType.GET_CONVERSATION.code, new GetConversationInfoHandler());
        handlers.put(MessageType.ADD_PARTICIPANTS.code, new AddParticipantsHandler());
        handlers.put(MessageType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(MessageType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
        handlers.put(MessageType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());

        // The last group covers agent routing and ending chats.
        handlers.put(MessageType.CHAT_ROUTE_TO_AGENT.code, new ChatRequestHandler());
        handlers.put(MessageType.CHAT_AGENT_RESPONSE.code, new ChatRequestAcceptHandler());
        handlers.put(MessageType.END_CHAT.code, new EndChatHandler());
        handlers.put(MessageType.END_CHAT_FROM_SERVER.code, new ChatRequestUpdateHandler());
    }

    /**
     * Called with the client the packet belongs to. The handlers parse the packet
     * themselves, and most hand the work to client.executor and return at once.
     */
    public abstract void handle(MilatroClient client, Packet packet);
}
