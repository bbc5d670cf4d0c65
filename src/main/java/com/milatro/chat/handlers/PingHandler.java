/*
 * Answers each server ping by sending a new PING packet directly from the calling thread, or does
 * nothing when the client has no socket thread.
 */
package com.milatro.chat.handlers;

import com.milatro.MilatroClient;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

public final class PingHandler extends PacketHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        Packet pingPacket = new Packet(MessageType.PING);
        if (client.socketThread != null) {
            client.socketThread.sendPacket(pingPacket);
        }
    }
}
