/*
 * Owns one TCP or TLS socket to the server on port 9879 and runs its read loop on a thread named
 * io-thread. After connect succeeds it calls the handler's onConnected, then feeds received bytes
 * into a buffer that the handler parses into frames. When the stream ends, a read fails or connect
 * fails, it closes the socket and calls onDisconnected, which in ConnectionHandler starts a
 * replacement thread. Other threads write through sendPacket, using the same frame layout the
 * parser reads.
 */
package com.milatro.socket;

import com.milatro.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;


public class SocketThread extends Thread {

    /**
     * Created on the first secure instance and shared by all later ones, along with the default
     * hostname verifier.
     */
    private static SSLSocketFactory socketFactory = null;
    private static HostnameVerifier hostnameVerifier;
    private Socket socket;
    private boolean connected = false;
    /**
     * Holds bytes received but not yet parsed, so a frame split across reads is completed by a
     * later read; each read appends up to 4 KB.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(1048576 * 5); // 5 MB
    /**
     * Starts at creation time so a fresh connection is not judged idle before its first packet.
     */
    long lastActivity = System.currentTimeMillis();
    public PacketHandler handler;
    private InetSocketAddress address;
    private String host;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int connectTimeout = 15000;
    /**
     * Package-visible so ConnectionHandler can give the replacement connection the same mode.
     */
    boolean secure;

    public SocketThread(PacketHandler handler, String ip, boolean secure, String host) {
        this(handler, new InetSocketAddress(ip, 9879), secure, host);
    }

    private SocketThread(PacketHandler handler, InetSocketAddress address, boolean secure, String host) {
        super("io-thread");
        this.address = address;
        this.handler = handler;
        this.secure = secure;
        this.host = host;
        // For TLS, only an unconnected socket is created here; connecting and the handshake happen
        // later in run.
        if (secure) {
            if (socketFactory == null) {
                socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            try {
                socket = socketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            socket = new Socket();
        }
    }

    /**
     * Returns false instead of throwing on a connect, handshake or hostname failure, so run goes
     * straight to closing and the disconnect callback.
     */
    private boolean connect(int timeout) {
        connectTimeout = timeout;
        try {
            socket.connect(address, timeout);
            // Start SSL handshake
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {

                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                    }
                });
                sslSocket.startHandshake();
                Principal principalPeer = sslSocket.getSession().getPeerPrincipal();
                // The name checked is the configured server host name, not the IP the socket
                // dialed, so the certificate must match that name.
                if (!hostnameVerifier.verify(host, sslSocket.getSession())) {
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                    throw new IOException(new StringBuilder("SSL/TLS - Hostname not valid: ").append(host).append("; PeerPrincipal: ").append(sslSocket.getSession().getPeerPrincipal()).toString());
                }
            }
            // Initialize input / output
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Connected
            connected = true;
            return true;
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
        return false;
    }

    @Override
    public void run() {
        if (connect(connectTimeout)) {
            if (socket.isConnected()) {
                // onConnected runs on this thread before any read, so the authentication packet is
                // queued before any incoming packet is parsed.
                handler.onConnected();
                // Read from socket
                int n = 0;
                byte data[];
                while (socket.isConnected()) {
                    try {
                        data = new byte[1024 * 4];
                        n = inputStream.read(data);
                        if (n > 0) {
                            readBuffer.put(data, 0, n);
                            // flip exposes the bytes gathered so far for parsing, and compact
                            // moves any unparsed tail of a partial frame to the front so the next
                            // read appends after it.
                            readBuffer.flip();
                            handler.parsePackets(this, readBuffer);
                            readBuffer.compact();
                        } else if (n < 0) {
                            break; // Socket closed
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        }
        // Reached after a failed connect as well as after the read loop ends, so each of these
        // exits produces a disconnect callback.
        closeSocket();
        handler.onDisconnected(this);
    }

    public final boolean isOpen() {
        if (socket == null) {
            return false;
        }
        if (connected) {
            if (socket.isConnected() && !socket.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * May be called from HeartbeatThread while this thread is blocked in read; closing the socket
     * makes that read throw, and the loop ends.
     */
    public final void closeSocket() {
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private boolean writeBytes(byte[] b, int len) {
        if (outputStream == null) {
            return false;
        }
        if (socket.isConnected()) {
            try {
                outputStream.write(b, 0, len);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    public final boolean sendPacket(Packet packet) {
        // A JSON payload is encoded as UTF-8 only when no raw data has been set yet, so preset raw
        // bytes are sent as they are.
        if (packet.json != null && packet.dataLength == 0) {
            try {
                byte raw[] = packet.json.toString().getBytes("UTF-8");
                packet.setRawData(raw);
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }
        // Frame size is the payload plus 8 header bytes; for example, a 10-byte JSON body gives an
        // 18-byte write of header, length 10, service code and body.
        ByteBuffer buffer = ByteBuffer.allocate(packet.dataLength + 8);
        buffer.put(Packet.header);
        buffer.putInt(packet.dataLength);
        buffer.putShort(packet.service);
        buffer.put(packet.rawData);
        buffer.flip();
        // Returns false when the stream is missing, the socket is unconnected or the write fails;
        // the packet is not retried here.
        return writeBytes(buffer.array(), buffer.remaining());
    }
}
