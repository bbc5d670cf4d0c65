/*
 * Groups Conversation, Message and the other record kinds under one interface with no methods,
 * whose nested Type enum gives each kind a short code. Type.fromObject maps an instance to its
 * code with instanceof checks, tried in the order listed.
 */
package com.milatro.messaging;

/**
 * Interface của một object khi đang tồn tại ở dạng bản ghi trong cơ sở dữ liệu
 */
public interface MilatroObject {
    enum Type {
        CONVERSATION(0),
        MESSAGE(1),
        USER(2),
        REQUEST(3);

        private final short value;

        private Type(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }

        public static Type fromObject(MilatroObject milatroObject) {
            if (milatroObject instanceof Conversation) {
                return CONVERSATION;
            } else if (milatroObject instanceof Message) {
                return MESSAGE;
            } else if (milatroObject instanceof User) {
                return USER;
            } else if (milatroObject instanceof ChatRequest) {
                return REQUEST;
            } else {
                // A null argument reaches getClass() here and throws NullPointerException instead.
                throw new IllegalArgumentException("Invalid object type: " + milatroObject.getClass());
            }
        }
    }
}
