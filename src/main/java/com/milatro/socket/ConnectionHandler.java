/*
 * Reacts to socket lifecycle events for one client. Each incoming packet refreshes the
 * connection's activity time and is routed by its service code to a processor from a shared table.
 * Each successful connect queues an authentication packet that describes the device and session.
 * Each disconnect, when auto-reconnect is on, pauses media, waits with a growing delay, resolves
 * the server again and starts a fresh SocketThread. The reconnect delay is state shared by the two
 * lifecycle callbacks: onConnected resets it and onDisconnected doubles it.
 */
package com.milatro.socket;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.conference.RoomMediaSession;
import com.milatro.conference.MilatroRoom;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default packet handler for low level events such as connect, disconnect,
 * authorization and events.
 */
public class ConnectionHandler extends PacketHandler {

    /**
     * When false, onDisconnected only notifies the listener and returns, so no new connection is
     * started; the same flag is passed to the listener so it can tell which case applies.
     */
    public boolean autoReconnect = true;
    private MilatroClient client;
    private int minReconnectDelay = 500;
    private int maxReconnectDelay = 5000;
    /**
     * Delay in ms before the next reconnect; it starts at the minimum and doubles after each wait
     * up to the maximum, giving waits of 500, 1000, 2000, 4000, 5000, 5000 ms.
     */
    private int reconnectDelay = minReconnectDelay;

    /**
     * Creates a new ConnectionHandler for the given client.
     */
    public ConnectionHandler(MilatroClient client) {
        this.client = client;
    }

    /**
     * Runs on the socket's read thread for each parsed frame; the activity time set here is what
     * HeartbeatThread compares against its timeout.
     */
    @Override
    protected final void handlePacket(Packet packet, SocketThread connection) {
        // Update timestamp of the last activity.
        connection.lastActivity = System.currentTimeMillis();
        // Get a processor for this packet
        com.milatro.chat.handlers.PacketHandler proc = com.milatro.chat.handlers.PacketHandler.handlers.get(packet.service);
        // Packets whose service has no registered processor are dropped without notice.
        if (proc != null) {
            // Process packet.
            try {
                proc.handle(client, packet);
            } catch (Exception e) {
                // Failures inside a processor are printed and swallowed so they never reach the
                // read loop in SocketThread, which goes on to the next packet.
                e.printStackTrace();
            }
        } else {
        }
    }

    @Override
    protected final void onConnected() {
        // A successful connect ends the backoff sequence, so the next disconnect waits only the
        // minimum delay again.
        this.reconnectDelay = minReconnectDelay;

        MilatroClient milatroClient = this.client;
        Packet packet = new Packet(MessageType.AUTHEN);
        packet.putValue("accesstoken", milatroClient.accessToken);
        // The shared counter is incremented under the common lock so concurrent requests never get
        // the same id.
        synchronized (CommonState.lock) {
            int requestId = ++CommonState.lastRequestId;
            packet.putValue("requestId", requestId);
        }
        packet.putValue("sdkVersion", "1.1.8");
        WindowManager wm = (WindowManager) milatroClient.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // Display.getSize exists only from API level 13, so older devices read width and height
        // separately; the result becomes a string such as 1080x1920.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        packet.putValue("screenSize", point.x + "x" + point.y);
        packet.putValue("platformVersion", Build.VERSION.RELEASE);
        packet.putValue("deviceName", Build.MODEL);
        packet.putValue("platform", 2);
        packet.putValue("deviceId", milatroClient.deviceId);
        packet.putValue("sessionId", milatroClient.sessionId);
        // The packet is queued rather than written directly; PacketSender sends AUTHEN packets
        // before the client counts as connected, as long as the socket is open.
        if (milatroClient.packetSender != null) {
            milatroClient.packetSender.send(packet);
        }
    }

    @Override
    protected final void onDisconnected(SocketThread connection) {
        client.connected = false;
        MilatroConnectionListener connectionListener;
        // The listener hears about every disconnect, with the flag telling it whether a reconnect
        // will follow.
        if (this.client != null && (connectionListener = this.client.connectionListener) != null) {
            connectionListener.onConnectionDisconnected(this.client, autoReconnect);
        }
        if (!this.autoReconnect) {
            return;
        }
        client.reconnecting = true;
        // Only media sessions of rooms still connected are disconnected, keeping their local streams
        // for the rejoin after authentication.
        for (Integer key : client.rooms.keySet()) {
            MilatroRoom milatroRoom = client.rooms.get(key);
            RoomMediaSession mediaSession = milatroRoom.mediaSession;
            if (mediaSession != null && milatroRoom.isConnected()) {
                mediaSession.disconnect(true);
            }
        }
        try {
            // The wait runs on the closing socket's own read thread, which finishes after this
            // method has started the replacement.
            Thread.sleep(this.reconnectDelay);
        } catch (InterruptedException ex) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.reconnectDelay *= 2;
        if (this.reconnectDelay > this.maxReconnectDelay) {
            this.reconnectDelay = this.maxReconnectDelay;
        }
        String host = client.serverHost;
        String ip4 = "";
        String ip6 = "";
        InetAddress[] all = new InetAddress[0];
        try {
            all = InetAddress.getAllByName(host);
            // If the name resolves to several addresses of one family, the last one listed wins;
            // if resolution fails, both stay empty and the host name itself is used below.
            for (InetAddress ne : all) {
                if (ne instanceof Inet4Address) {
                    ip4 = ne.getHostAddress();
                } else if (ne instanceof Inet6Address) {
                    ip6 = ne.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Prefer IPv4 when the device has a non-loopback address short enough to be IPv4
        boolean isIp4 = false;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ip = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && ip.length() < 17) {
                        isIp4 = true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Falls back to the plain host name when the preferred family had no resolved address; for
        // example, a device judged IPv4 whose server has only an IPv6 record keeps serverHost.
        if (isIp4) {
            if (ip4.length() > 0) {
                host = ip4;
            }
        } else {
            if (ip6.length() > 0) {
                host = ip6;
            }
        }
        // The chosen address goes into the socket address, while the original server name is kept
        // for the TLS hostname check; the secure flag carries over from the old connection.
        SocketThread conn = new SocketThread(this, host, connection.secure, client.serverHost);
        // All three holders are repointed before start, so the heartbeat and the sender act on the
        // new socket once it opens.
        client.socketThread = conn;
        client.packetSender.connection = conn;
        client.heartbeatThread.connection = conn;
        try {
            conn.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
