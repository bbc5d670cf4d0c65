/*
 * Base class for socket event handlers that also splits the raw byte stream into frames. Each
 * frame is 2 header bytes, a 4-byte payload length, a 2-byte service code, then the payload. Every
 * complete frame goes to the subclass's handlePacket.
 */
package com.milatro.socket;

import com.milatro.packet.Packet;

import java.nio.ByteBuffer;

public abstract class PacketHandler {

    /**
     * Parses incoming packets and passes each complete one to handlePacket.
     */
    protected final void parsePackets(SocketThread connection, ByteBuffer buffer) {
        while (true) {
            if (buffer.remaining() <= 0) {
                break;
            }
            if (buffer.remaining() < 8) {
                break;
            }
            // The mark lets an incomplete frame be rewound so its header is read again once more
            // bytes arrive. For example, 20 buffered bytes holding a frame of length 16 need 24,
            // so the buffer resets and the caller's compact keeps all 20.
            buffer.mark();
            // Skip the two header bytes
            buffer.get(new byte[2]);
            int dataLength = buffer.getInt();
            short service = buffer.getShort();
            Packet p = new Packet(service);
            // A zero length yields a packet with no raw data, handled right after its 8-byte
            // header.
            if (dataLength > 0) {
                if (buffer.remaining() < dataLength) {
                    buffer.reset();
                    break;
                }
                byte data[] = new byte[dataLength];
                if (dataLength > 0) {
                    buffer.get(data);
                }
                p.setRawData(data);
            }
            handlePacket(p, connection);
        }
    }

    protected abstract void onConnected();

    protected abstract void onDisconnected(SocketThread connection);

    protected abstract void handlePacket(Packet packet, SocketThread connection);

    public final void dispatch(Packet packet, SocketThread connection) {
        handlePacket(packet, connection);
    }
}
