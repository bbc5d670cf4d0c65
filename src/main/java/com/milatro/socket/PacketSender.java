/*
 * Single consumer thread that drains a queue of outgoing packets and writes each one to the
 * current SocketThread. While the client is not connected, packets are parked in a second queue
 * instead, except authentication packets, which go out as soon as the socket is open.
 * requeuePending moves parked packets back to the main queue for another attempt by the loop.
 */
package com.milatro.socket;

import com.milatro.MilatroClient;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;

public final class PacketSender extends Thread {

    private final LinkedBlockingQueue outgoing = new LinkedBlockingQueue();
    private final LinkedBlockingQueue pending = new LinkedBlockingQueue();
    public SocketThread connection;
    private MilatroClient client;
    public boolean running = false;

    public PacketSender(MilatroClient client) {
        this.client = client;
    }

    /**
     * Only enqueues for the run loop, so callers on any thread never write to the socket
     * themselves; the queue is unbounded, so put does not wait for space.
     */
    public final void send(Packet packet) {
        try {
            this.outgoing.put(packet);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public final void requeuePending() {
        while (!this.pending.isEmpty()) {
            try {
                Packet packet = (Packet) this.pending.take();
                this.outgoing.put(packet);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {
        // Calling run while the loop is already active returns at once instead of starting a
        // second consumer.
        if (this.running) {
            return;
        }
        this.running = true;
        while (this.running) {
            Object o = null;
            try {
                // Blocks until a packet is queued; packets are sent in the order of send calls,
                // apart from those held back in pending.
                o = this.outgoing.take();
                if (this.connection == null || !this.client.isConnected()) {
                    // Authentication packets may go out before the client counts as connected
                    boolean forceSend = false;
                    if (((Packet) o).service == MessageType.AUTHEN.code) {
                        forceSend = true;
                    }
                    if (forceSend) {
                        if (this.connection != null && this.connection.isOpen()) {
                            this.connection.sendPacket((Packet) o);
                        } else {
                            this.pending.put(o);
                        }
                    } else {
                        this.pending.put(o);
                    }
                } else {
                    this.connection.sendPacket((Packet) o);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
