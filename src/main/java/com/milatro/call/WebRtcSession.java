/*
 * Builds and tears down the WebRTC side of a call. start() reuses or creates the shared factory,
 * EGL context and audio source, and builds a local stream with an audio track plus, for video
 * calls, a camera track. It then creates the peer connection and either makes an offer or applies
 * a remote offer cached on the client. Remote descriptions and candidates enter through the JSON
 * methods, which need the connection that start() creates. stop() disposes the connection and,
 * when asked, the shared static media. restartAudioOffer renegotiates with audio only, for hold or
 * resume.
 */
package com.milatro.call;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Holds the peer connection and the local audio/video media of a call.
 */
public final class WebRtcSession {
    /**
     * A millisecond timestamp is appended to these prefixes, so each rebuilt track gets a new id.
     */
    private final String audioTrackId = "ARDAMSa0";
    private final String videoTrackId = "ARDAMSv0";
    AudioTrack audioTrack;
    VideoTrack videoTrack;
    MediaStream mediaStream;
    /**
     * The EGL, factory, source and capturer fields are static, so all sessions share them. A start
     * creates the EGL base, factory and audio source only when they are missing and replaces the
     * video source and capturer, and stop(true) disposes them for every session.
     */
    static EglBase eglBase;
    SurfaceTextureHelper surfaceTextureHelper;
    static EglBase.Context eglContext;
    static VideoSource videoSource;
    static VideoCapturer videoCapturer;
    static AudioSource audioSource;
    static boolean initialized = false;
    static PeerConnectionFactory peerConnectionFactory;
    PeerConnection peerConnection;
    Context context;
    /**
     * Guards stop(): a stop before start, or a second stop, returns without disposing anything.
     */
    private boolean started = false;
    /**
     * Set by SdpCreateObserver to the description applied locally, after any direction rewrite.
     */
    SessionDescription localDescription;
    MilatroCall call;
    private LinkedList<IceServer> iceServers = new LinkedList<>();
    /**
     * Static and overwritten by each constructor, so setMuted on any session uses the executor of
     * the most recently built session.
     */
    static ScheduledExecutorService executor;
    Listener listener = null;
    public boolean ready = false;

    public interface Listener {
        void onSdp(SdpMessage message);

        void onIceCandidate(final IceCandidateMessage candidate);

        void onSignalingState(final int state);

        void onRemoteStream(final MediaStream stream);

        /**
         * Integer codes from 1 to 7 for the connection states passed to onSignalingState.
         */
        final class SignalType {
            public static final int NEW = 1;
            public static final int CHECKING = 2;
            public static final int CONNECTED = 3;
            public static final int COMPLETED = 4;
            public static final int FAILED = 5;
            public static final int DISCONNECTED = 6;
            public static final int CLOSED = 7;
            private static final int[] ALL = {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED};
        }
    }

    /**
     * Only stores references; no WebRTC object exists until start().
     */
    public WebRtcSession(MilatroCall call, LinkedList<IceServer> iceServers, Listener listener) {
        this.call = call;
        this.context = call.context;
        this.listener = listener;
        this.iceServers = iceServers;
        executor = call.client.executor;
    }

    public final void start(boolean isInitiator) {
        started = true;
        boolean videoCall = call.isVideoCall();
        // Set from the requested call type before any camera is tried, so it stays true for a
        // video call even if no camera opens.
        call.videoInitialized = videoCall;
        // Init the PeerConnectionFactory.
        PeerConnectionFactory.initialize(PeerConnectionFactory
                .InitializationOptions
                .builder(context.getApplicationContext())
                .createInitializationOptions());
        // Set default factories.

        if (eglBase == null) {
            // Created once and kept across sessions; the encoder and decoder factories below use
            // this context.
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
        }
        if (peerConnectionFactory == null) {
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
        }

        // These processing options take effect only when the shared audio source is first created;
        // later starts reuse that source and ignore them.
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        if (audioSource == null) {
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        }
        // Initialize media stream
        mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        // Each start makes a new stream and audio track, even when the audio source is reused.
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);
        mediaStream.addTrack(audioTrack);
        // A video call captures from the front camera if one opens, otherwise from any other
        // camera. Without a camera that opens, the call goes on with audio only.
        if (videoCall) {
            videoCapturer = createVideoCapturer();
        }
        if (videoCall && videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int width = 800;
            int height = 480;
            // Quality 0, 1 and 2 pick 800x480, 1280x720 and 1920x1080; other values keep 800x480.
            // Frames are requested at 30 per second.
            switch (call.quality) {
                case 0:
                    width = 800;
                    height = 480;
                    break;
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture, so frames reach the video source.
            videoCapturer.initialize(surfaceTextureHelper, context,
                    videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);
            // Set only when camera capture actually started.
            call.eglContext = eglContext;
        }
        // The listener is told only after the stream is complete, so it sees the audio track and
        // any video track.
        call.localStream = mediaStream;
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }
        // Mode 0: the offer's directions are kept as created.
        final SdpCreateObserver sdpObserver = new SdpCreateObserver(true, call);
        PeerConnection.Observer observer = new PeerConnectionObserver(call);
        LinkedList<PeerConnection.IceServer> iceServers = buildIceServers();
        final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        if (call.isAppToPhoneCall()) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Candidates keep being gathered after the first round, so network changes during the call
        // can produce new ones.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        // mediaReady is set once the connection exists, before the stream is added or any offer is
        // made.
        call.mediaReady = true;
        peerConnection.addStream(mediaStream);
        // The initiator offers at once and asks to receive video only for a video call; the other
        // side waits for a remote offer.
        if (isInitiator) {
            MediaConstraints mediaConstraints = new MediaConstraints();
            mediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (videoCall) {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }
            peerConnection.createOffer(sdpObserver, mediaConstraints);
        } else {
            // Apply a cached remote offer, if one arrived before the session started.
            if (!call.isPhoneToAppCall()) {
                if (call.client != null) {
                    String callKey = call.getCallId() + call.callKeySuffix;
                    SignalMessage signalMessage = call.client.sdpMessages.get(callKey);
                    if (signalMessage != null) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(signalMessage.data);
                            setRemoteSdpFromJson(call, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Disposes this session's peer connection. With disposeAll it also disposes the static source,
     * capturer, factory and EGL base that every session shares, so the next start() recreates
     * them. A second call does nothing because started is cleared first.
     */
    public final void stop(boolean disposeAll) {
        if (!started) {
            return;
        }
        started = false;
        if (peerConnection != null) {
            peerConnection.dispose();
            this.peerConnection = null;
        }
        if (disposeAll) {
            initialized = false;
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (videoCapturer != null) {
                // Capture is stopped before the capturer is disposed; an interrupt while stopping
                // is rethrown unchecked, so the disposals after it do not run.
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                videoCapturer.dispose();
                videoCapturer = null;
            }
            // The texture helper belongs to this session but is released only when disposeAll is
            // set.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            // The factory and EGL base are released last, after the sources, capturer and helper
            // made from them.
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
            eglContext = null;
        }
    }

    /**
     * Maps the message type to a WebRTC type and a caller flag: an offer gives caller true,
     * pranswer and answer give false, and any other type stays an offer with caller true. The
     * first observer argument false marks the description as remote, where SdpCreateObserver
     * passes true for local ones.
     */
    private void setRemoteSdp(MilatroCall call, SdpMessage sdpMessage) {
        SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
        boolean caller = true;
        if (sdpMessage.type == SdpMessage.Type.OFFER) {
            sdpType = SessionDescription.Type.OFFER;
            caller = true;
        } else if (sdpMessage.type == SdpMessage.Type.PRANSWER) {
            sdpType = SessionDescription.Type.PRANSWER;
            caller = false;
        } else if (sdpMessage.type == SdpMessage.Type.ANSWER) {
            sdpType = SessionDescription.Type.ANSWER;
            caller = false;
        }
        final SetSdpObserver observer = new SetSdpObserver(false, caller, call);
        SessionDescription sessionDescription = new SessionDescription(sdpType, sdpMessage.sdp);
        peerConnection.setRemoteDescription(observer, sessionDescription);
    }

    /**
     * Needs a live peer connection; before start() or after stop() the call fails, and
     * addIceCandidateFromJson catches and prints that failure.
     */
    private void addIceCandidate(IceCandidateMessage candidate) {
        IceCandidate iceCandidate = new IceCandidate(candidate.sdpMid,
                candidate.sdpMLineIndex,
                candidate.candidate);
        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Copies each server's url, username and password into the WebRTC type in list order; an empty
     * list gives a connection with no ICE servers.
     */
    private LinkedList<PeerConnection.IceServer> buildIceServers() {
        final LinkedList<PeerConnection.IceServer> iceServerLinkedList = new LinkedList<>();
        for (IceServer server : this.iceServers) {
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(server.url, server.username, server.password);
            iceServerLinkedList.add(iceServer);
        }
        return iceServerLinkedList;
    }

    /**
     * The change runs later on the shared executor and reads audioTrack at that point, so a track
     * replaced in the meantime is the one that gets muted.
     */
    public final void setMuted(final boolean muted) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioTrack != null) {
                    audioTrack.setEnabled(!muted);
                }
            }
        });
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context.getApplicationContext());
    }

    final VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        // Camera2 is used when the device supports it; otherwise Camera1 with capture to texture.
        if (this.isCamera2Supported()) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        return videoCapturer;
    }

    // Prefers a front-facing camera, falls back to any other one.
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        int count = deviceNames.length;

        String deviceName;
        CameraVideoCapturer videoCapturer;
        for (int i = 0; i < count; ++i) {
            deviceName = deviceNames[i];
            if (enumerator.isFrontFacing(deviceName)) {
                // No event handler is passed, so capturer events are not observed; a camera whose
                // capturer is null is skipped.
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached only when no front camera produced a capturer.
        for (int i = 0; i < count; ++i) {
            deviceName = deviceNames[i];
            if (!enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Null tells start() that no camera opened.
        return null;
    }

    /**
     * Accepts the type as a number or a name in any case: "0" or "offer", "1" or "pranswer", "2"
     * or "answer"; anything else is treated as an offer. A missing field, or a failure while
     * applying, is swallowed, and the remote description is simply not set.
     */
    public final void setRemoteSdpFromJson(MilatroCall call, JSONObject jsonObject) {
        try {
            String type = jsonObject.getString("type");
            String sdp = jsonObject.getString("sdp");
            int typeInt = SdpMessage.Type.OFFER;
            if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("offer")) {
                typeInt = SdpMessage.Type.OFFER;
            } else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("pranswer")) {
                typeInt = SdpMessage.Type.PRANSWER;
            } else if (type.equalsIgnoreCase("2") || type.equalsIgnoreCase("answer")) {
                typeInt = SdpMessage.Type.ANSWER;
            }
            SdpMessage sdpMessage = new SdpMessage(typeInt, sdp);
            setRemoteSdp(call, sdpMessage);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Needs sdpMid, sdpMLineIndex and candidate fields; a missing field or an absent peer
     * connection is caught and printed, and the candidate is dropped.
     */
    public final void addIceCandidateFromJson(JSONObject jsonObject) {
        try {
            String sdpMid = jsonObject.getString("sdpMid");
            int sdpMLineIndex = jsonObject.getInt("sdpMLineIndex");
            String candidate = jsonObject.getString("candidate");
            addIceCandidate(new IceCandidateMessage(sdpMid, sdpMLineIndex, candidate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the stream with a fresh audio track on the same audio source and no video, then
     * offers audio only.
     */
    public final void restartAudioOffer(boolean hold) {
        // Requires start() to have run, since it uses the connection, stream, factory and audio
        // source.
        peerConnection.removeStream(mediaStream);
        mediaStream.dispose();
        mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);
        mediaStream.addTrack(audioTrack);
        this.call.localStream = mediaStream;
        if (this.call.callListener != null) {
            this.call.callListener.onLocalStream(this.call);
        }
        peerConnection.addStream(mediaStream);
        final MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        // Hold gives mode 1, which rewrites the offer's sendrecv to sendonly; resume gives mode 2,
        // which turns sendonly or inactive back into sendrecv.
        int mode = 0;
        if (hold) {
            mode = 1;
        } else {
            mode = 2;
        }
        SdpCreateObserver sdpObserver = new SdpCreateObserver(true, this.call, mode);
        peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
    }
}
