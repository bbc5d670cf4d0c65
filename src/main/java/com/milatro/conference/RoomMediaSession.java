/*
 * Runs the client side of a conference room. It connects to the room server with a Base64 JSON
 * token, registers event listeners, and builds one WebRTC peer connection for each published or
 * subscribed stream. Most work is posted to one "VideoThread" handler that init() creates, so
 * init() must run before connect, disconnect or any path that posts to handler. remoteStreams
 * holds other users' streams by id, streamsByUser holds the one subscribed stream of each user,
 * and publishedStreams holds the user's own streams by id. Offers go through SdpHandler and
 * PeerObserver, and answers arrive through signalingMessageListener; the media factory, tracks and
 * capturer are static and shared.
 */
package com.milatro.conference;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.a.a.b.i;
import com.a.a.c.d.a_2;
import com.a.a.c.d.e;
import com.a.a.c.d.e$1;
import com.a.a.c.d.f;
import com.a.a.c.d.h;
import com.milatro.MilatroClient;
import com.milatro.common.CommonState;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.exception.MilatroError;
import com.milatro.packet.Packet;
import com.milatro.packet.MessageType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class RoomMediaSession {

    private final String TAG = "Milatro";

    Context context;

    MilatroRoom room;

    MilatroClient client;

    /**
     * Guards handler creation in init() and the one-time media setup in PublishTask.
     */
    Object lock = new Object();

    Handler handler = null;

    /**
     * Holds one of the ConnectionState values; it is written from handler runnables and from
     * connection and reply callbacks, hence volatile.
     */
    volatile int state;

    /**
     * Set when the connection callback succeeds and cleared by disconnect; sendMessage drops every
     * message while it is null.
     */
    volatile e socket;

    /**
     * Filled from the iceServers array of a successful token reply and passed to every new peer
     * connection.
     */
    volatile ArrayList<PeerConnection.IceServer> iceServers;

    /**
     * Static media objects shared by all sessions and streams; PublishTask creates them and
     * disconnect(false) disposes them.
     */
    static PeerConnectionFactory factory;
    static MediaStream mediaStream;
    static VideoSource videoSource;
    static AudioSource audioSource;
    static VideoTrack videoTrack;
    static AudioTrack audioTrack;
    static VideoCapturer videoCapturer;
    /**
     * Copied into each published stream's hasVideo by PublishTask.
     */
    boolean useVideo = true;
    boolean frontCamera = true;
    EglBase eglBase;
    EglBase.Context eglContext;
    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * One-time guard for media setup; only disconnect(false) resets it.
     */
    static boolean initialized = false;

    /**
     * Other users' streams by stream id, filled from the token reply and from onAddStream.
     */
    ConcurrentHashMap<String, MilatroStream> remoteStreams;
    /**
     * The stream currently subscribed for each user id; subscribe() writes it, and addRemoteStream
     * uses it to decide between announcing a stream and replacing one.
     */
    ConcurrentHashMap<String, MilatroStream> streamsByUser;
    /**
     * The user's own streams by id; they are republished after a reconnect and torn down by
     * disconnect.
     */
    ConcurrentHashMap<String, MilatroStream> publishedStreams;

    public RoomMediaSession(MilatroClient client) {
        // The state stays IDLE until init() runs, and connect() refuses to start in that state.
        this.state = ConnectionState.IDLE;
        this.socket = null;
        this.remoteStreams = new ConcurrentHashMap<>();
        this.streamsByUser = new ConcurrentHashMap<>();
        this.publishedStreams = new ConcurrentHashMap<>();
        this.iceServers = new ArrayList<>();
        this.client = client;
        this.context = client.context;
    }

    /**
     * Creates the worker thread only once, so repeated calls keep the existing handler, but each
     * call sets the state to INITIALIZED.
     */
    public final void init() {
        synchronized (lock) {
            if (this.handler == null) {
                HandlerThread handlerThread = new HandlerThread("VideoThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        state = ConnectionState.INITIALIZED;
    }

    /**
     * The token bytes are Base64-decoded and read as UTF-8. Null comes back only when UTF-8 is
     * unsupported, and a malformed Base64 token makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    static String decodeToken(String token) {
        try {
            return new String(Base64.decode(token.getBytes(), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Everything runs on the handler thread; the room is stored even when the state checks below
     * end the attempt early.
     */
    public final void connect(MilatroRoom room) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RoomMediaSession.this.room = room;
                // IDLE means init() was never called.
                if (state == ConnectionState.IDLE) {
                    return;
                }
                // A second connect while one is in progress or established does nothing.
                // DISCONNECTED and INITIALIZED both allow a new attempt.
                if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
                    return;
                }
                state = ConnectionState.CONNECTING;
                // The decoded token must be JSON with a "host" string; a missing key or non-JSON
                // text throws JSONException, which the outer catch turns into DISCONNECTED.
                String token = room.roomToken;
                if (token == null) {
                    state = ConnectionState.DISCONNECTED;
                    return;
                }
                String rawToken = decodeToken(token);
                if (rawToken == null) {
                    state = ConnectionState.DISCONNECTED;
                    return;
                }

                try {
                    final JSONObject tokenJson = new JSONObject(rawToken);
                    String host = tokenJson.getString("host");
                    if (!host.startsWith("https://")) {
                        host = "https://" + host;
                    }

                    com.a.a.c.a_2 httpClient = com.a.a.c.a_2.a();
                    com.a.a.c.d.b connectCallback = new com.a.a.c.d.b() {
                        @Override
                        public void a(Exception e, final e s) {
                            // Code 2000 is reported only before the first successful connection.
                            // After that, client.roomConnected is true and failures raise no
                            // callback here. Either way a later connect may try again.
                            if (e != null) {
                                e.printStackTrace();
                                state = ConnectionState.DISCONNECTED;
                                if (RoomMediaSession.this.client != null && RoomMediaSession.this.room != null) {
                                    MilatroRoomListener listener = RoomMediaSession.this.room.roomListener;
                                    if (!client.roomConnected && listener != null) {
                                        listener.onRoomError(RoomMediaSession.this.room, new MilatroError(2000, "Connect room server failed."));
                                    }
                                }

                            } else {
                                try {
                                    JSONObject optionConn = new JSONObject();
                                    optionConn.put("reconnect", true);
                                    // A token without a "secure" boolean throws here; the
                                    // exception is printed, but the socket is still stored and the
                                    // listeners and token request below still go ahead.
                                    optionConn.put("secure", tokenJson.getBoolean("secure"));
                                    optionConn.put("force new connection", true);
                                    JSONArray params = new JSONArray();
                                    params.put(optionConn);
                                    s.a("connection", params, null);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                // The socket must be stored before the token request, because
                                // sendMessage drops everything while socket is null.
                                socket = s;

                                // All seven listeners are registered before the token is sent;
                                // four of them have empty bodies.
                                s.a("onAddStream", onAddStreamListener);
                                s.a("onSubscribeP2P", onSubscribeP2PListener);
                                s.a("onPublishP2P", onPublishP2PListener);
                                s.a("onDataStream", onDataStreamListener);
                                s.a("onRemoveStream", onRemoveStreamListener);
                                s.a("endCall", endCallListener);
                                s.a("signaling_message_erizo", signalingMessageListener);

                                // The cast selects the Object overload of sendMessage, so the
                                // token is sent alone, without the trailing "null" entry that the
                                // JSONObject overload adds.
                                sendMessage("token", (Object) tokenJson, new a_2() {
                                    @Override
                                    public void a(JSONArray data) {
                                        try {
                                            if (client == null || RoomMediaSession.this.room == null) {
                                                return;
                                            }
                                            // A reply counts as success when its first element
                                            // equals "success" in any letter case; the second
                                            // element must then hold the iceServers and streams
                                            // arrays.
                                            boolean result = "success".equalsIgnoreCase(data.getString(0));
                                            if (result) {
                                                state = ConnectionState.CONNECTED;

                                                JSONObject roomRawObject = data.getJSONObject(1);
                                                JSONArray icesRaw = roomRawObject.getJSONArray("iceServers");
                                                for (int i = 0; i < icesRaw.length(); i++) {
                                                    try {
                                                        JSONObject iceRaw = icesRaw.getJSONObject(i);
                                                        // An entry without "url" is skipped with a printed
                                                        // trace, and the rest are still added; username and
                                                        // credential default to empty strings.
                                                        PeerConnection.IceServer iceServer = new PeerConnection.IceServer(iceRaw.getString("url"),
                                                                iceRaw.optString("username", ""), iceRaw.optString("credential", ""));
                                                        iceServers.add(iceServer);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                RoomMediaSession.this.room.connected = true;

                                                MilatroRoomListener listener = RoomMediaSession.this.room.roomListener;
                                                // roomConnected tells the first connection from a
                                                // reconnect. The first fires onRoomConnected; a
                                                // later one republishes every stored local stream
                                                // instead.
                                                if (!client.roomConnected) {
                                                    client.roomConnected = true;
                                                    if (listener != null) {
                                                        listener.onRoomConnected(RoomMediaSession.this.room);
                                                    }
                                                } else {
                                                    // Reconnected: publish the local streams again
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            for (String streamId : publishedStreams.keySet()) {
                                                                MilatroStream stream = publishedStreams.get(streamId);
                                                                publish(stream);
                                                            }
                                                        }
                                                    });
                                                }

                                                // A reply without "streams" throws JSONException,
                                                // and the catch at the end silently skips the rest;
                                                // by then the state is already CONNECTED.
                                                JSONArray streamsRaw = roomRawObject.getJSONArray("streams");
                                                if (streamsRaw != null && streamsRaw.length() > 0) {
                                                    // Keep only the newest stream of each other user
                                                    Map<String, MilatroStream> streamMap = new HashMap<>();
                                                    for (int i = 0; i < streamsRaw.length(); i++) {
                                                        JSONObject streamJsonObj = streamsRaw.getJSONObject(i);
                                                        MilatroStream stream = new MilatroStream(context);
                                                        stream.updateFrom(streamJsonObj);

                                                        String userId = stream.getUserId();
                                                        if (!userId.equals(client.getUserId())) {
                                                            long createdAt = stream.timestamp;
                                                            MilatroStream existingStream = streamMap.get(userId);
                                                            if (existingStream == null) {
                                                                streamMap.put(userId, stream);
                                                            } else if (createdAt >= existingStream.timestamp) {
                                                                streamMap.put(userId, stream);
                                                            }
                                                        }
                                                    }

                                                    for (String userId : streamMap.keySet()) {
                                                        MilatroStream stream = streamMap.get(userId);
                                                        // Each kept stream goes into remoteStreams, then
                                                        // addRemoteStream either announces it or replaces
                                                        // that user's current subscription.
                                                        remoteStreams.put(stream.getId(), stream);
                                                        addRemoteStream(stream);
                                                    }
                                                }
                                            } else {
                                                // Any reply other than "success" marks the attempt
                                                // failed; error 3000 reaches the listener only if
                                                // the room was never connected before.
                                                state = ConnectionState.DISCONNECTED;
                                                MilatroRoomListener listener = RoomMediaSession.this.room.roomListener;
                                                if (!client.roomConnected && listener != null) {
                                                    listener.onRoomError(RoomMediaSession.this.room, new MilatroError(3000, "Connect room failed."));
                                                }
                                            }
                                        } catch (JSONException e1) {
                                            // Malformed reply JSON ends the callback without any
                                            // listener call.
                                            return;
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Open the socket connection to the room server
                    h request = new h(host);
                    i future = new i<>();
                    f connection = new f(httpClient, request);
                    e$1 wrappedCallback = new e$1(request, connectCallback, future, connection);
                    connection.d.add(new e(connection, "", wrappedCallback));
                    connection.a(future);
                } catch (JSONException e) {
                    // Reached when the decoded token is not JSON or lacks "host".
                    state = ConnectionState.DISCONNECTED;
                    return;
                }
            }
        });
    }

    /**
     * With closePeer true, it drops peer connections and the socket but keeps the local media,
     * publishedStreams and streamsByUser, so a later connect can republish. With false, it also
     * closes and forgets all streams, disposes every media object and fires onRoomDisconnected.
     */
    public final void disconnect(final boolean closePeer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = ConnectionState.DISCONNECTED;

                // Only the id map is cleared here; subscribed streams stay in streamsByUser, so a
                // later stream from the same user goes down the replacement path in
                // addRemoteStream.
                remoteStreams.clear();
                for (String userId : streamsByUser.keySet()) {
                    MilatroStream stream = streamsByUser.get(userId);
                    if (stream != null) {
                        // closeStream runs while the socket is still set, so each unsubscribe
                        // request can still be sent.
                        closeStream(stream);
                    }
                }

                for (String streamId : publishedStreams.keySet()) {
                    MilatroStream stream = publishedStreams.get(streamId);
                    if (stream.peerConnection != null) {
                        if (closePeer) {
                            // The shared media stream is detached from the connection before
                            // disposal, only on the partial path that keeps the media alive.
                            stream.peerConnection.removeStream(mediaStream);
                        }
                        stream.peerConnection.dispose();
                        stream.peerConnection = null;
                    }
                }


                if (socket != null) {
                    socket.a();
                    socket = null;
                }

                // On the full teardown, the peer connections of the published streams were already
                // disposed above, so closeStream here releases their views and resets them.
                if (!closePeer) {
                    for (String streamId : publishedStreams.keySet()) {
                        MilatroStream stream = publishedStreams.get(streamId);
                        closeStream(stream);
                    }
                    publishedStreams.clear();

                    streamsByUser.clear();

                    if (audioSource != null) {
                        audioSource.dispose();
                        audioSource = null;
                    }

                    if (videoCapturer != null) {
                        try {
                            // Capture is stopped before the capturer is disposed; stopCapture
                            // declares InterruptedException, which is rethrown unchecked.
                            videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        videoCapturer.dispose();
                        videoCapturer = null;
                    }

                    if (surfaceTextureHelper != null) {
                        surfaceTextureHelper.dispose();
                        surfaceTextureHelper = null;
                    }

                    if (videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }

                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                    }

                    // The EGL base is released last, because the helper, the codec factories and
                    // the capturer were built on its context.
                    if (eglBase != null) {
                        eglBase.release();
                        eglBase = null;
                    }

                    // Clearing the flag lets the next PublishTask rebuild all shared media from
                    // scratch.
                    initialized = false;
                    MilatroRoomListener listener;
                    if (client != null && room != null) {
                        room.connected = false;
                        listener = room.roomListener;
                        if (listener != null) {
                            listener.onRoomDisconnected(room);
                        }
                    }
                }
            }
        });
    }

    /**
     * The first stream seen from a user is only announced through onStreamAdded, and the app
     * decides whether to subscribe. A stream from a user who is already subscribed replaces the
     * old one on the handler and is subscribed right away.
     */
    final void addRemoteStream(final MilatroStream stream) {
        final MilatroStream existingStream = streamsByUser.get(stream.getUserId());
        if (existingStream == null) {
            if (room != null) {
                MilatroRoomListener listener = room.roomListener;
                if (listener != null) {
                    stream.room = room;
                    listener.onStreamAdded(stream);
                }
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The same id means the stream is being resubscribed, so the existing one is
                    // neither closed nor dropped from remoteStreams.
                    if (!existingStream.getId().equals(stream.getId())) {
                        closeStream(existingStream);
                        remoteStreams.remove(existingStream.getId());
                    }

                    // The new stream takes over the old stream's listener, so the app's media
                    // callbacks keep working across the switch.
                    stream.setStreamListener(existingStream.listener);
                    stream.room = room;
                    subscribe(stream);
                }
            });
        }
    }

    public final void subscribe(MilatroStream stream) {
        // The stream becomes the user's current one before any negotiation, so later stream events
        // for this user are treated as replacements.
        streamsByUser.put(stream.getUserId(), stream);
        // A stream that already has media is not negotiated again; its listener is just told once
        // more that media is available.
        if (stream.mediaStream != null) {
            notifyMediaAvailable(stream);
            return;
        }
        SdpHandler sdpHandler = new SdpHandler(stream, false);
        PeerObserver observer = new PeerObserver(sdpHandler, stream);
        // No local media is added; the receive flags in the offer constraints below ask for the
        // remote audio and video.
        org.webrtc.PeerConnection peerConnection = factory.createPeerConnection(iceServers, createConstraints(), observer);

        stream.local = false;
        stream.state = MilatroStream.StreamState.CONNECTING;
        stream.peerConnection = peerConnection;
        stream.mediaConstraints = new MediaConstraints();
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpHandler, stream.mediaConstraints);
    }

    /**
     * Republishes a stream after a reconnect, reusing the shared mediaStream. It follows the same
     * steps as PublishTask but skips media setup.
     */
    final void publish(MilatroStream stream) {
        final MediaConstraints mediaConstraints = createConstraints();
        final SdpHandler sdpHandler = new SdpHandler(stream, true);
        final PeerObserver observer = new PeerObserver(sdpHandler, stream);
        org.webrtc.PeerConnection peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, observer);
        // The static mediaStream is the same object that PublishTask put in stream.mediaStream, so
        // this matches the first publish.
        peerConnection.addStream(mediaStream);

        stream.local = true;
        stream.state = MilatroStream.StreamState.CONNECTING;
        stream.peerConnection = peerConnection;
        stream.mediaConstraints = new MediaConstraints();
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpHandler, stream.mediaConstraints);
    }

    /**
     * Disposes the peer connection, then tells the server to unpublish or unsubscribe, depending
     * on stream.local. Callers remove the stream from the maps. With no socket, or a false
     * reply, no callback fires.
     */
    public final void closeStream(final MilatroStream stream) {
        if (stream == null) {
            return;
        }

        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }

        if (stream.view != null) {
            // The view is released but left assigned.
            stream.view.release();
        }

        stream.reset();

        // local picks the request: publish paths set it true and subscribe sets it false, so a
        // stream must have gone through one of them first.
        if (stream.local) {
            sendMessage("unpublish", stream.getId(), new a_2() {
                @Override
                public void a(JSONArray data) {
                    try {
                        // The first reply element must be a boolean; false, or a missing or
                        // malformed value, ends the callback without any listener call.
                        boolean result = data.getBoolean(0);
                        if (result) {
                            if (room != null) {
                                MilatroRoomListener listener = room.roomListener;
                                if (listener != null) {
                                    listener.onStreamUnPublished(stream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            sendMessage("unsubscribe", stream.getId(), new a_2() {
                @Override
                public void a(JSONArray data) {
                    try {
                        boolean result = data.getBoolean(0);
                        if (result) {
                            if (room != null) {
                                MilatroRoomListener listener = room.roomListener;
                                if (listener != null) {
                                    listener.onStreamUnSubscribed(stream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wraps the single value in a one-element array; closeStream's stream ids and the token use
     * this overload.
     */
    final void sendMessage(String event, Object data, a_2 callback) {
        if (socket == null) {
            return;
        }
        JSONArray params = new JSONArray();
        params.put(data);
        socket.a(event, params, callback);
    }

    /**
     * Chosen for any argument typed JSONObject. It adds the literal string "null" as a second
     * element, so publish, subscribe and signaling_message requests all carry two elements.
     */
    final void sendMessage(String event, JSONObject data, a_2 callback) {
        if (socket == null) {
            return;
        }
        JSONArray params = new JSONArray();
        params.put(data);
        params.put("null");
        socket.a(event, params, callback);
    }

    /**
     * Static, so PublishTask can call it as well as subscribe and PeerObserver.onAddStream; with
     * no listener set it does nothing.
     */
    static void notifyMediaAvailable(final MilatroStream stream) {
        MilatroStream.MilatroStreamListener listener = stream.listener;
        if (listener != null) {
            listener.onStreamMediaAvailable(stream);
        }
    }

    /**
     * The toggle is posted to the handler and acts on the one shared audio track, so it mutes
     * every published stream at once. It does nothing before init() or before the track exists.
     */
    public final void setAudioMuted(boolean audioMuted) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (audioTrack != null) {
                        audioTrack.setEnabled(!audioMuted);
                    }
                }
            });
        }
    }

    /**
     * Every added stream, the user's own included, is reported through client.packetSender. Only
     * other users' streams are recorded and offered for subscription.
     */
    com.a.a.c.d.c onAddStreamListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {
            try {
                MilatroStream stream = new MilatroStream(context);
                stream.updateFrom(data.getJSONObject(0));

                if (client != null) {
                    Packet message = new Packet(MessageType.VIDEO_CONFERENCE_STREAM_ADDED);
                    message.putValue("streamId", stream.getId());
                    // room must already be set by connect(); events reach this listener only after
                    // the connection callback registered it.
                    message.putValue("roomId", room.getId());
                    message.putValue("attributes", stream.attributes);
                    synchronized (CommonState.lock) {
                        // The counter is incremented under the shared lock, so packets sent at the
                        // same time get distinct request ids.
                        message.putValue("requestId", ++CommonState.lastRequestId);
                    }
                    client.packetSender.send(message);
                }

                boolean isLocal = false;
                // Streams whose user id equals the client's own are only reported through the
                // packet above and are not subscribed to.
                if (stream.getUserId().equals(client.getUserId())) {
                    isLocal = true;
                }
                stream.local = isLocal;

                if (!isLocal) {
                    remoteStreams.put(stream.getId(), stream);
                    addRemoteStream(stream);
                }
            } catch (JSONException e) {
                return;
            }
        }
    };

    com.a.a.c.d.c onSubscribeP2PListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {

        }
    };

    com.a.a.c.d.c onPublishP2PListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {

        }
    };

    com.a.a.c.d.c onDataStreamListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {

        }
    };

    /**
     * Only ids found in remoteStreams are handled; an unknown id is ignored and no packet is sent.
     */
    com.a.a.c.d.c onRemoveStreamListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {
            try {
                JSONObject jsonObject = data.getJSONObject(0);
                String id = jsonObject.getString("id");
                final MilatroStream stream = remoteStreams.get(id);
                if (client != null) {
                    if (stream != null) {
                        Packet message = new Packet(MessageType.VIDEO_CONFERENCE_STREAM_REMOVED);
                        message.putValue("streamId", stream.getId());
                        message.putValue("roomId", room.getId());
                        message.putValue("attributes", stream.attributes);
                        synchronized (CommonState.lock) {
                            message.putValue("requestId", ++CommonState.lastRequestId);
                        }
                        client.packetSender.send(message);

                        // CLOSED is set at once, before the posted close runs on the handler.
                        stream.state = MilatroStream.StreamState.CLOSED;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeStream(stream);
                                remoteStreams.remove(stream.getId());

                                // onStreamRemoved fires only when the removed stream is the user's
                                // current subscription; a stream that was never subscribed or was
                                // already replaced disappears silently.
                                boolean isCurrent = false;
                                MilatroStream streamByUser = streamsByUser.get(stream.getUserId());
                                if (streamByUser != null && streamByUser.getId().equals(stream.getId())) {
                                    isCurrent = true;
                                }

                                if (isCurrent) {
                                    streamsByUser.remove(stream.getUserId());
                                    if (room != null) {
                                        MilatroRoomListener listener = room.roomListener;
                                        if (listener != null) {
                                            listener.onStreamRemoved(streamByUser);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {

            }
        }
    };

    com.a.a.c.d.c endCallListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {
        }
    };

    /**
     * A message with "streamId" concerns one of this user's published streams; without it,
     * "peerId" is looked up among the remote streams.
     */
    com.a.a.c.d.c signalingMessageListener = new com.a.a.c.d.c() {
        @Override
        public void a(JSONArray data) {
            try {
                JSONObject jsonObject = data.getJSONObject(0);
                MilatroStream stream = null;
                boolean isLocal = false;
                String streamId = jsonObject.optString("streamId", null);
                if (streamId == null) {
                    isLocal = false;
                    String peerId = jsonObject.optString("peerId");
                    stream = remoteStreams.get(peerId);
                } else {
                    isLocal = true;
                    stream = publishedStreams.get(streamId);
                }
                // A stream already removed or closed has nothing left to apply.
                if (stream == null) {
                    return;
                }
                // A missing "mess" object or "type" string throws and lands in the catch below.
                JSONObject jsonMsg = jsonObject.getJSONObject("mess");

                String type;

                type = jsonMsg.getString("type");

                if (type == null) {
                    return;
                }
                if (type.equals("answer")) {
                    String sdp = jsonMsg.getString("sdp");
                    final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    final MilatroStream finalStream = stream;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The answer is set on the handler with a fresh subscribe-mode
                            // SdpHandler; its localDescription is null, so its onSetSuccess
                            // returns without sending anything.
                            finalStream.peerConnection.setRemoteDescription(new SdpHandler(finalStream, false), answer);
                        }
                    });
                } else if (type.equals("ready")) {
                    // "ready" means the stream is live; the boolean sent to the listener is false
                    // on the first ready and true on every later one, such as after a reconnect or
                    // a resubscribe.
                    MilatroRoomListener listener = room.roomListener;
                    if (isLocal) {
                        if (listener != null) {
                            if (!stream.publishedOnce) {
                                stream.publishedOnce = true;
                                listener.onStreamPublished(stream, false);
                            } else {
                                listener.onStreamPublished(stream, true);
                            }
                        }
                        // The stream's mute flag is applied again to the shared audio track each
                        // time a publish becomes ready.
                        setAudioMuted(stream.muted);
                    } else {
                        if (listener != null) {
                            if (!stream.subscribedOnce) {
                                stream.subscribedOnce = true;
                                listener.onStreamSubscribed(stream, false);
                            } else {
                                listener.onStreamSubscribed(stream, true);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Integer state codes kept in RoomMediaSession.state.
     */
    public static final class ConnectionState {
        static final int IDLE = 1;
        static final int INITIALIZED = 2;
        static final int CONNECTING = 3;
        static final int JOINING = 4;
        static final int CONNECTED = 5;
        static final int DISCONNECTED = 6;
    }

    /**
     * Optional peer connection constraints used by every publish and subscribe connection.
     */
    static MediaConstraints createConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    /**
     * Makes two passes over the device names: the first tries only front-facing cameras, the
     * second the rest. For example, with devices [back, front], the front camera is returned if it
     * opens. A null result means no camera opened, and PublishTask then builds an audio-only
     * stream.
     */
    static org.webrtc.VideoCapturer findCapturer(CameraEnumerator cameraEnumerator) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        int count = deviceNames.length;

        int index;
        String deviceName;
        CameraVideoCapturer videoCapturer;
        // Prefer a front-facing camera, then fall back to any other
        for (index = 0; index < count; ++index) {
            deviceName = deviceNames[index];
            if (cameraEnumerator.isFrontFacing(deviceName)) {
                videoCapturer = cameraEnumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        for (index = 0; index < count; ++index) {
            deviceName = deviceNames[index];
            if (!cameraEnumerator.isFrontFacing(deviceName)) {
                videoCapturer = cameraEnumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * One instance per peer connection. publish picks the request name sent to the server,
     * "publish" or "subscribe", and gathered is set by PeerObserver once ICE gathering completes.
     */
    final class SdpHandler implements SdpObserver {
        SessionDescription localDescription;
        boolean publish;
        MilatroStream stream;
        String type;
        boolean gathered;

        SdpHandler(MilatroStream stream, boolean publish) {
            this.localDescription = null;
            this.publish = false;
            this.type = "subscribe";
            this.gathered = false;
            this.stream = stream;
            this.publish = publish;
            this.type = this.publish ? "publish" : "subscribe";
        }

        /**
         * After a description has been kept, later ones are ignored completely. Before that, each
         * one is still set locally; the first offer is set only to start ICE gathering.
         */
        public void onCreateSuccess(final SessionDescription description) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (localDescription != null) {
                        return;
                    }

                    // Only a description created after ICE gathering is kept
                    if (gathered) {
                        localDescription = description;
                        stream.sessionDescription = localDescription;
                    }

                    // A connection that was disposed or whose ICE state is closed gets no local
                    // description.
                    if (stream.peerConnection != null && stream.peerConnection.iceConnectionState() != org.webrtc.PeerConnection.IceConnectionState.CLOSED) {
                        stream.peerConnection.setLocalDescription(SdpHandler.this, description);
                    }
                }
            });
        }

        /**
         * This fires for every successful set. It returns early until a description made after
         * gathering has been kept, so the server request is sent only for that one.
         */
        public void onSetSuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (localDescription == null) {
                        return;
                    }

                    // A missing remote description means this success came from setting the local
                    // offer, not an answer.
                    if (stream.peerConnection.getRemoteDescription() == null) {
                        if (publish) {
                            JSONObject object = stream.toJson("erizo");
                            sendMessage(type, object, new a_2() {
                                @Override
                                public void a(JSONArray data) {
                                    try {
                                        // The server's reply carries the stream id, and the stream
                                        // is stored under it so signalingMessageListener can find
                                        // it by "streamId". Any exception, such as a missing reply
                                        // element, reports a publish error instead.
                                        String streamId = data.getString(0);
                                        publishedStreams.remove(stream.getId());
                                        stream.id = streamId;
                                        publishedStreams.put(stream.id, stream);

                                        JSONObject msg = new JSONObject();
                                        JSONObject signal = new JSONObject();
                                        try {
                                            msg.put("type", "offer");
                                            msg.put("sdp", localDescription.description);
                                            signal.put("streamId", streamId);
                                            signal.put("msg", msg);
                                        } catch (JSONException ex) {

                                        }

                                        sendMessage("signaling_message", signal, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        MilatroRoomListener listener;
                                        if (RoomMediaSession.this.room != null) {
                                            listener = room.roomListener;
                                            if (listener != null) {
                                                if (!stream.publishedOnce) {
                                                    listener.onStreamPublishError(stream, new MilatroError("Publish stream failed."), false);
                                                } else {
                                                    listener.onStreamPublishError(stream, new MilatroError("Publish stream failed."), true);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // Subscribe requests carry the target stream id. On a true reply the
                            // same object gains the offer under "msg" and is sent as the signaling
                            // message.
                            final JSONObject object = stream.toJson(null);
                            try {
                                object.put("streamId", stream.getId());
                            } catch (JSONException ex) {

                            }
                            sendMessage(type, object, new a_2() {
                                @Override
                                public void a(JSONArray data) {
                                    try {
                                        boolean result = data.getBoolean(0);
                                        if (result) {
                                            JSONObject msg = new JSONObject();
                                            try {
                                                msg.put("type", "offer");
                                                msg.put("sdp", localDescription.description);
                                                object.put("msg", msg);
                                            } catch (JSONException ex) {

                                            }
                                            sendMessage("signaling_message", object, null);
                                        } else {
                                            MilatroRoomListener listener;
                                            if (RoomMediaSession.this.room != null) {
                                                listener = room.roomListener;
                                                if (listener != null) {
                                                    if (!stream.subscribedOnce) {
                                                        listener.onStreamSubscribeError(stream, new MilatroError("Subscribe stream failed."), false);
                                                    } else {
                                                        listener.onStreamSubscribeError(stream, new MilatroError("Subscribe stream failed."), true);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        public void onCreateFailure(String s) {
        }

        public void onSetFailure(String s) {
        }

        /**
         * Lets PeerObserver reach the session's handler through the SdpHandler it holds.
         */
        final RoomMediaSession outer() {
            return RoomMediaSession.this;
        }
    }

    /**
     * In every place this observer is built here, stream and sdpHandler.stream are the same
     * object.
     */
    final class PeerObserver implements org.webrtc.PeerConnection.Observer {
        private MilatroStream stream;
        SdpHandler sdpHandler;

        public PeerObserver(SdpHandler sdpHandler, MilatroStream stream) {
            this.sdpHandler = sdpHandler;
            this.stream = stream;
        }

        public void onSignalingChange(org.webrtc.PeerConnection.SignalingState signalingState) {
        }

        public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState iceConnectionState) {
        }

        public void onIceConnectionReceivingChange(boolean b) {

        }

        /**
         * Only the COMPLETE state matters. The offer is made again so its SDP includes the
         * gathered candidates, and SdpHandler keeps this second result because gathered is now
         * true.
         */
        public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState iceGatheringState) {
            if (iceGatheringState == org.webrtc.PeerConnection.IceGatheringState.COMPLETE) {
                this.sdpHandler.gathered = true;
                this.sdpHandler.outer().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Create the offer again so that it carries the gathered candidates
                        MilatroStream target = sdpHandler.stream;
                        if (target.peerConnection != null) {
                            target.peerConnection.createOffer(sdpHandler, target.mediaConstraints);
                        }
                    }
                });
            }
        }

        public void onIceCandidate(IceCandidate iceCandidate) {
        }

        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        /**
         * Media arriving on a publishing connection is ignored; a remote stream is accepted only
         * if it has at least one audio or video track.
         */
        public void onAddStream(MediaStream mediaStream) {
            if (sdpHandler.stream == null ? false : sdpHandler.stream.local) {
                return;
            }

            if (mediaStream.videoTracks.size() > 0 || mediaStream.audioTracks.size() > 0) {
                if (stream != null) {
                    stream.mediaStream = mediaStream;
                    notifyMediaAvailable(stream);
                }
            }
        }

        public void onRemoveStream(MediaStream mediaStream) {

        }

        public void onDataChannel(DataChannel dataChannel) {

        }

        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }
}
