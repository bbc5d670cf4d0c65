/*
 * Watchdog loop that every 15 seconds closes the current connection if nothing has arrived for
 * longer than the timeout plus 15 seconds. Closing the socket ends its read loop, which triggers
 * the disconnect handling. A silent link is therefore closed between timeout+15 s and timeout+30 s
 * after its last packet.
 */
package com.milatro.socket;

import com.milatro.common.CommonState;

public final class HeartbeatThread extends Thread {

    public SocketThread connection;
    public volatile boolean running = false;

    @Override
    public final void run() {
        running = true;

        while (running) {
            // Drop the connection when nothing arrived for longer than the timeout plus one check interval
            if (connection != null && connection.isOpen()) {
                long now = System.currentTimeMillis();
                long diff = now - connection.lastActivity;
                if (diff > 15000 + CommonState.timeout) {
                    connection.closeSocket();
                }
            }

            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
