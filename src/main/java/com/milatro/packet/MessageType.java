package com.milatro.packet;

/**
 * Service codes of the packets exchanged with the Milatro server. A packet carries its code in the
 * 2-byte service field of the frame; fromCode maps a received code back to its type.
 */
public enum MessageType {
    PING(1),
    AUTHEN(2),

    CALL_START(20),
    CALL_START_FROM_SERVER(21),
    CALL_STATE(22),
    CALL_STATE_FROM_SERVER(23),
    CALL_SDP_CANDIDATE(24),
    CALL_SDP_CANDIDATE_FROM_SERVER(25),
    CALL_STOP(26),
    CALL_STOP_FROM_SERVER(27),
    CALL_DTMF(28),
    CALL_INFO(29),
    CALL_INFO_FROM_SERVER(30),
    TRANSFER_CALL(31),
    MSG_FROM_OTHER_DEVICE(32),

    PUSH_DEVICE_TOKEN_REGISTER(40),
    PUSH_DEVICE_TOKEN_UNREGISTER(41),
    CUSTOM_MESSAGE(42),
    CUSTOM_MESSAGE_FROM_SERVER(43),

    VIDEO_CONFERENCE_MAKE_ROOM(50),
    VIDEO_CONFERENCE_JOIN_ROOM(51),
    VIDEO_CONFERENCE_STREAM_ADDED(52),
    VIDEO_CONFERENCE_STREAM_REMOVED(53),

    CHAT_CREATE_CONVERSATION(60),
    CHAT_DELETE_CONVERSATION(61),
    CHAT_CONVERSATION_LOAD(62),
    CHAT_MESSAGE(63),
    CHAT_MESSAGE_FROM_SERVER(64),
    CHAT_MESSAGE_LOAD(65),
    CHAT_MESSAGE_REPORT(66),
    CHAT_MESSAGE_REPORT_FROM_SERVER(67),
    GET_USER_INFO(68),
    GET_CONVERSATION(69),
    ADD_PARTICIPANTS(70),
    REMOVE_PARTICIPANTS(71),
    DELETE_MESSAGES(72),
    UPDATE_CONVERSATION(73),

    CHAT_ROUTE_TO_AGENT(80),
    CHAT_AGENT_RESPONSE(81),
    END_CHAT(82),
    END_CHAT_FROM_SERVER(83);

    public final short code;

    MessageType(int code) {
        this.code = (short) code;
    }

    /**
     * Returns null for a code that no type has.
     */
    public static MessageType fromCode(short code) {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
