// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A peer connection without network or media. Offers and answers are SDP text built from the
 * added streams; the first local description gathers one loopback candidate; once a local and a
 * remote description are both set the connection reports CHECKING, CONNECTED and the far side's
 * stream. Every callback runs on the factory's thread, and none runs after dispose.
 */
public final class PeerConnection {

    public static final class IceServer {
        final String url;
        final String username;
        final String password;

        public IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }
    }

    public enum BundlePolicy {
        BALANCED,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public static final class RTCConfiguration {
        final List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = new ArrayList<>(iceServers);
        }
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final PeerConnectionFactory factory;
    final RTCConfiguration configuration;
    private final Observer observer;
    /** This connection's number within its factory: the SDP session id and part of the port. */
    private final int number;

    // All state below is guarded by this object's lock.
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private boolean connected;
    private boolean closed;
    private int sdpVersion;
    private long candidatesGathered;
    private long candidatesAdded;
    private long localDescriptionsSet;
    private long remoteDescriptionsSet;
    private long bytesSent;
    private long bytesReceived;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer,
            int number) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        this.number = number;
    }

    public synchronized void addStream(MediaStream stream) {
        if (!closed && stream != null && !localStreams.contains(stream)) {
            localStreams.add(stream);
        }
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * Audio is always offered; video when a local video track was added or OfferToReceiveVideo
     * is "true".
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        createDescription(SessionDescription.Type.OFFER, sdpObserver, constraints);
    }

    /** Answers the media sections of the remote offer; without one, chooses as createOffer does. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        createDescription(SessionDescription.Type.ANSWER, sdpObserver, constraints);
    }

    private synchronized void createDescription(SessionDescription.Type type,
            final SdpObserver sdpObserver, MediaConstraints constraints) {
        // A closed connection returns here with no callback at all, unlike WebRTC, which reports
        // the call through onCreateFailure.
        if (closed) {
            return;
        }
        boolean video;
        // An answer with no remote offer set still succeeds in this stub, unlike WebRTC, which
        // fails it through onCreateFailure.
        if (type == SessionDescription.Type.ANSWER && remoteDescription != null) {
            video = StandInSdp.hasVideoSection(remoteDescription.description);
        } else {
            video = hasLocalVideo()
                    || (constraints != null && constraints.isTrue("OfferToReceiveVideo"));
        }
        final SessionDescription description = new SessionDescription(type,
                StandInSdp.write(number, ++sdpVersion, localStreams, video));
        deliver(() -> sdpObserver.onCreateSuccess(description));
    }

    private boolean hasLocalVideo() {
        for (MediaStream stream : localStreams) {
            if (!stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The first call also gathers the one loopback candidate. */
    public synchronized void setLocalDescription(final SdpObserver sdpObserver,
            SessionDescription description) {
        if (closed) {
            return;
        }
        // Any description is taken in any signaling state without checking its SDP, unlike WebRTC,
        // which rejects bad text or a wrong state through onSetFailure.
        localDescription = description;
        localDescriptionsSet++;
        // Counts the bytes of the SDP text, whereas the bytesSent of WebRTC counts what crosses
        // the transport.
        bytesSent += byteCount(description);
        changeSignalingState(description.type, true);
        deliver(sdpObserver::onSetSuccess);
        if (!gathered) {
            gathered = true;
            candidatesGathered++;
            // Gathering yields only this one loopback host candidate; the configured ICE servers
            // and the device's interfaces are not used, as they are in WebRTC.
            final IceCandidate candidate = new IceCandidate("audio", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + number % 10000) + " typ host");
            deliver(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            deliver(() -> observer.onIceCandidate(candidate));
            deliver(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
        connectIfReady();
    }

    public synchronized void setRemoteDescription(final SdpObserver sdpObserver,
            SessionDescription description) {
        if (closed) {
            return;
        }
        remoteDescription = description;
        remoteDescriptionsSet++;
        bytesReceived += byteCount(description);
        changeSignalingState(description.type, false);
        deliver(sdpObserver::onSetSuccess);
        connectIfReady();
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Counts the candidate; there is no network to try it on. */
    public synchronized void addIceCandidate(IceCandidate candidate) {
        if (!closed && candidate != null) {
            // The candidate is only counted and nothing is returned, unlike WebRTC, which passes
            // it to ICE and returns whether it was added.
            candidatesAdded++;
        }
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** Delivers counters of what this connection did under "RTCTransport_audio_1". */
    public synchronized void getStats(final RTCStatsCollectorCallback callback) {
        if (closed) {
            return;
        }
        // The WebRTC report has many entries; this one entry holds only counters of the calls made
        // on this connection.
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
        members.put("bytesSent", BigInteger.valueOf(bytesSent));
        members.put("candidatesGathered", candidatesGathered);
        members.put("candidatesAdded", candidatesAdded);
        members.put("localDescriptionsSet", localDescriptionsSet);
        members.put("remoteDescriptionsSet", remoteDescriptionsSet);
        final RTCStatsReport report = new RTCStatsReport(
                Collections.singletonMap("RTCTransport_audio_1", new RTCStats(members)));
        deliver(() -> callback.onStatsDelivered(report));
    }

    /** Closes the connection; callbacks still queued are dropped. */
    public synchronized void dispose() {
        closed = true;
        iceConnectionState = IceConnectionState.CLOSED;
        localStreams.clear();
    }

    /** The first time both descriptions are set: CHECKING, CONNECTED, then the far side's stream. */
    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) {
            return;
        }
        // Connects as soon as both descriptions are set, whatever candidates were exchanged,
        // whereas WebRTC reports CONNECTED only after a connectivity check succeeds.
        connected = true;
        deliverIceConnectionState(IceConnectionState.CHECKING);
        deliverIceConnectionState(IceConnectionState.CONNECTED);
        final MediaStream remoteStream = StandInSdp.readRemoteStream(remoteDescription.description);
        if (remoteStream != null) {
            deliver(() -> observer.onAddStream(remoteStream));
        }
    }

    private void changeSignalingState(SessionDescription.Type type, boolean local) {
        final SignalingState next;
        if (type == SessionDescription.Type.OFFER) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (type == SessionDescription.Type.PRANSWER) {
            next = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        } else {
            next = SignalingState.STABLE;
        }
        if (next != signalingState) {
            signalingState = next;
            deliver(() -> observer.onSignalingChange(next));
        }
    }

    /** The state changes when the callback runs, so iceConnectionState() matches what was told. */
    private void deliverIceConnectionState(final IceConnectionState state) {
        factory.post(() -> {
            synchronized (PeerConnection.this) {
                if (closed) {
                    return;
                }
                iceConnectionState = state;
            }
            observer.onIceConnectionChange(state);
        });
    }

    /** Runs the callback on the factory's thread unless the connection is closed by then. */
    private void deliver(final Runnable callback) {
        factory.post(() -> {
            synchronized (PeerConnection.this) {
                if (closed) {
                    return;
                }
            }
            callback.run();
        });
    }

    private static long byteCount(SessionDescription description) {
        return description.description == null
                ? 0 : description.description.getBytes(StandardCharsets.UTF_8).length;
    }
}
