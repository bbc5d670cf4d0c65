/*
 * Publishes one local stream. It records the stream in the session's published map, makes sure the
 * shared local audio and video media exist, then builds a peer connection that carries that media
 * and starts an offer. Media setup happens once per process under session.lock and the static
 * RoomMediaSession.initialized flag, so later publishes reuse the static factory, tracks and
 * capturer until disconnect(false) clears the flag. The SdpHandler and PeerObserver made here
 * carry the rest of the handshake: finished ICE gathering triggers a second offer, which is kept,
 * set locally and sent to the server.
 */
package com.milatro.conference;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

/**
 * Each run publishes the stored stream again with a new peer connection, so the task is not meant
 * to be reused for one stream while its connection is live.
 */
final class PublishTask implements Runnable {

    final RoomMediaSession session;

    final MilatroStream stream;

    PublishTask(RoomMediaSession session, MilatroStream stream) {
        this.session = session;
        this.stream = stream;
    }

    public void run() {
        // The stream is stored under its current id before the server replies;
        // SdpHandler.onSetSuccess later stores it again under the id the server returns.
        session.publishedStreams.put(stream.getId(), stream);
        stream.local = true;
        // hasVideo is copied from the session flag; the camera lookup below does not change it.
        stream.hasVideo = session.useVideo;
        stream.userId = session.client.getUserId();
        stream.timestamp = System.currentTimeMillis();

        // A stream that already holds a MediaStream, such as one published before, keeps it and
        // skips all media setup.
        if (stream.mediaStream == null) {
            synchronized (session.lock) {
                // Local media is created once and shared by all published streams
                if (!RoomMediaSession.initialized) {
                    // The flag is set first, inside the lock, so a second run waiting on the lock
                    // sees it and skips setup.
                    RoomMediaSession.initialized = true;
                    session.eglBase = EglBase.create();
                    session.eglContext = session.eglBase.getEglBaseContext();

                    // PeerConnectionFactory.initialize must run before the builder below can
                    // create a factory.
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(session.context.getApplicationContext()).
                            createInitializationOptions());
                    // Both codec factories share the EGL context created above; the flags enable
                    // the Intel VP8 encoder and leave H.264 High Profile off.
                    DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(session.eglContext, true, false);
                    DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(session.eglContext);
                    RoomMediaSession.factory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();

                    MediaConstraints audioConstraints = new MediaConstraints();
                    audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                    audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

                    RoomMediaSession.mediaStream = RoomMediaSession.factory.createLocalMediaStream("ARDAMS");
                    RoomMediaSession.audioSource = RoomMediaSession.factory.createAudioSource(audioConstraints);
                    RoomMediaSession.audioTrack = RoomMediaSession.factory.createAudioTrack("ARDAMSa0", RoomMediaSession.audioSource);
                    RoomMediaSession.mediaStream.addTrack(RoomMediaSession.audioTrack);

                    // Camera2 is used when the device supports it; otherwise Camera1 with capture
                    // to texture enabled.
                    RoomMediaSession.videoCapturer = Camera2Enumerator.isSupported(session.context.getApplicationContext()) ? RoomMediaSession.findCapturer(new Camera2Enumerator(session.context.getApplicationContext())) : RoomMediaSession.findCapturer(new Camera1Enumerator(true));
                    // Without a camera that opens, the stream carries audio only.
                    if (RoomMediaSession.videoCapturer != null) {
                        // The helper and the source must exist before initialize(), which wires
                        // camera frames through the helper's thread into the source's observer.
                        session.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", session.eglContext);
                        RoomMediaSession.videoSource = RoomMediaSession.factory.createVideoSource(RoomMediaSession.videoCapturer.isScreencast());
                        RoomMediaSession.videoCapturer.initialize(session.surfaceTextureHelper, session.context, RoomMediaSession.videoSource.getCapturerObserver());
                        // Requests 800 by 480 pixels at 30 frames per second.
                        RoomMediaSession.videoCapturer.startCapture(800, 480, 30);

                        RoomMediaSession.videoTrack = RoomMediaSession.factory.createVideoTrack("ARDAMSv0", RoomMediaSession.videoSource);
                        RoomMediaSession.videoTrack.setEnabled(true);
                        RoomMediaSession.mediaStream.addTrack(RoomMediaSession.videoTrack);
                    }
                }
            }

            // This runs outside the lock, so every published stream points at the same static
            // MediaStream object.
            stream.mediaStream = RoomMediaSession.mediaStream;
        }

        // The listener learns of local media before any peer connection exists, so a local preview
        // can start at once.
        RoomMediaSession.notifyMediaAvailable(stream);

        final MediaConstraints mediaConstraints = RoomMediaSession.createConstraints();
        final RoomMediaSession.SdpHandler sdpHandler = session.new SdpHandler(stream, true);
        final RoomMediaSession.PeerObserver observer = session.new PeerObserver(sdpHandler, stream);
        // iceServers is filled by a successful token reply in RoomMediaSession.connect; before
        // that it is empty.
        org.webrtc.PeerConnection peerConnection = RoomMediaSession.factory.createPeerConnection(session.iceServers, mediaConstraints, observer);
        peerConnection.addStream(stream.mediaStream);

        stream.local = true;
        stream.state = MilatroStream.StreamState.CONNECTING;
        stream.peerConnection = peerConnection;
        stream.mediaConstraints = new MediaConstraints();
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        // SdpHandler does not keep this first offer because gathered is still false, but it sets
        // it locally, and that starts ICE gathering. The offer made again after gathering is the
        // one that is kept and sent.
        peerConnection.createOffer(sdpHandler, stream.mediaConstraints);
    }
}
