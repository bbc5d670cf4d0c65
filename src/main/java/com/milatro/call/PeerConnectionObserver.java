/*
 * Moves WebRTC peer connection callbacks onto the client executor. Each task reads the call's
 * current media session only when it runs. Candidates become IceCandidateMessage values, and ICE
 * state changes become numbered signals that also mark the session ready on connect. Added streams
 * are passed on, and the other callbacks have empty bodies.
 */
package com.milatro.call;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * The peer connection observer of a call. Its events run on the client executor and reach the
 * call's media session listener: local candidates, the ICE connection state as a
 * WebRtcSession.Listener.SignalType value, and the remote stream.
 */
final class PeerConnectionObserver implements PeerConnection.Observer {
    private final MilatroCall call;

    PeerConnectionObserver(MilatroCall call) {
        this.call = call;
    }

    /**
     * The session and its listener are checked on the executor thread when the task runs, not when
     * the callback fires. An event that arrives after the session is cleared or its listener
     * removed is therefore dropped.
     */
    private void post(final Runnable task) {
        call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                WebRtcSession session = call.mediaSession;
                if (session != null && session.listener != null) {
                    task.run();
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        post(new Runnable() {
            @Override
            public void run() {
                // The candidate line itself is in candidate.sdp, while sdpMid and the m-line index
                // name the media section it belongs to.
                call.mediaSession.listener.onIceCandidate(new IceCandidateMessage(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }
        });
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
        post(new Runnable() {
            @Override
            public void run() {
                // SignalType numbers the ICE connection states in their order, from 1 for NEW
                // to 7 for CLOSED.
                int signal = state.ordinal() + 1;
                // CONNECTED is the third state, so its ordinal of 2 gives signal 3. Only that
                // value sets ready, and nothing here clears it again.
                if (signal == WebRtcSession.Listener.SignalType.CONNECTED) {
                    call.mediaSession.ready = true;
                }
                call.mediaSession.listener.onSignalingState(signal);
            }
        });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        post(new Runnable() {
            @Override
            public void run() {
                call.mediaSession.listener.onRemoteStream(stream);
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
