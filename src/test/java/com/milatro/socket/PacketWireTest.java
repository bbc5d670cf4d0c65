/*
 * Runs the socket client against a plain ServerSocket on loopback, with the test acting as the
 * server. The test reads raw frames, feeds them to a second handler's parser, then writes a frame
 * back in two pieces. Each Collector puts what its parser produces into a queue, so assertions can
 * poll it, with a timeout where the bytes arrive over the socket.
 */
package com.milatro.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroTestRunner;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A packet framed by SocketThread.sendPacket crosses a real local socket and comes out whole from
 * PacketHandler.parsePackets, also when its frame arrives in two reads.
 */
@RunWith(MilatroTestRunner.class)
public class PacketWireTest {

    /**
     * A handler that only records: its connected latch opens on connection, and each packet handed
     * to handlePacket is added to packets.
     */
    static final class Collector extends PacketHandler {
        final CountDownLatch connected = new CountDownLatch(1);
        final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

        @Override
        protected void onConnected() {
            connected.countDown();
        }

        @Override
        protected void onDisconnected(SocketThread connection) {
        }

        @Override
        protected void handlePacket(Packet packet, SocketThread connection) {
            packets.add(packet);
        }

        /**
         * Feeds bytes to the parser with no connection, which handlePacket here never reads.
         */
        void parse(ByteBuffer buffer) {
            parsePackets(null, buffer);
        }
    }

    /**
     * Reads one frame: an 8-byte prefix whose bytes 2 to 5 hold the payload length as a big-endian
     * int, then that many payload bytes, so a length of 40 gives a 48-byte frame. Both reads loop
     * because one read may return fewer bytes than asked for.
     */
    private static byte[] readFrame(InputStream in) throws Exception {
        byte[] prefix = new byte[8];
        int n = 0;
        while (n < 8) {
            n += in.read(prefix, n, 8 - n);
        }
        int length = ByteBuffer.wrap(prefix, 2, 4).getInt();
        byte[] frame = new byte[8 + length];
        System.arraycopy(prefix, 0, frame, 0, 8);
        while (n < frame.length) {
            n += in.read(frame, n, frame.length - n);
        }
        return frame;
    }

    @Test
    public void packetCrossesTheSocketWhole() throws Exception {
        ServerSocket server = new ServerSocket(9879, 1, InetAddress.getLoopbackAddress());
        try {
            Collector client = new Collector();
            SocketThread thread = new SocketThread(client, "127.0.0.1", false, "localhost");
            thread.start();
            Socket peer = server.accept();
            // sendPacket is called only once onConnected has fired.
            assertTrue(client.connected.await(5, TimeUnit.SECONDS));

            Packet sent = new Packet(MessageType.CHAT_MESSAGE);
            sent.putValue("convId", "c1");
            // The accented letters and the check mark take more than one UTF-8 byte each, so the
            // frame length must count bytes, not chars.
            sent.putValue("text", "xin chào \u2713");
            assertTrue(thread.sendPacket(sent));

            Collector serverSide = new Collector();
            byte[] frame = readFrame(peer.getInputStream());
            serverSide.parse(ByteBuffer.wrap(frame));
            Packet received = serverSide.packets.poll();
            // Values can be read only after parseJson.
            received.parseJson();
            assertEquals(MessageType.CHAT_MESSAGE.code, received.service);
            assertEquals("xin chào \u2713", received.getString("text"));
            assertEquals("c1", received.getString("convId"));

            // The same frame back to the client, cut inside its payload into two writes.
            OutputStream out = peer.getOutputStream();
            // 11 bytes is the 8-byte prefix plus 3 payload bytes, so the length is known but the
            // payload is incomplete.
            out.write(frame, 0, 11);
            out.flush();
            Thread.sleep(200);
            // After 200 ms the half frame must still yield nothing, because the parser keeps it
            // until the rest arrives.
            assertEquals(0, client.packets.size());
            out.write(frame, 11, frame.length - 11);
            out.flush();
            Packet back = client.packets.poll(5, TimeUnit.SECONDS);
            back.parseJson();
            assertEquals(MessageType.CHAT_MESSAGE.code, back.service);
            assertEquals("xin chào \u2713", back.getString("text"));
            thread.closeSocket();
            peer.close();
        } finally {
            server.close();
        }
    }
}
