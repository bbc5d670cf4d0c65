package com.milatro.conference;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

final class RoomMediaSession$5 implements Runnable {

    final /* synthetic */ RoomMediaSession this$0;

    final /* synthetic */ MilatroStream val$stream;

    RoomMediaSession$5(RoomMediaSession this$0, MilatroStream stream) {
        this.this$0 = this$0;
        this.val$stream = stream;
    }

    /**
     * Publishes a new local stream. It is registered under its local id until the server
     * acknowledgement re-keys it.
     */
    public void run() {
        this.this$0.publishedStreams.put(this.val$stream.getId(), this.val$stream);
        this.val$stream.local = true;
        this.val$stream.hasVideo = this.this$0.useVideo;
        this.val$stream.userId = this.this$0.client.getUserId();
        this.val$stream.timestamp = System.currentTimeMillis();

        // A stream that already has media skips setup. Otherwise it gets the shared static stream.
        if (this.val$stream.mediaStream == null) {
            synchronized (this.this$0.lock) {
                // Local media is created once and shared by all published streams
                if (!RoomMediaSession.initialized) {
                    RoomMediaSession.initialized = true;
                    this.this$0.eglBase = EglBase.create();
                    this.this$0.eglContext = this.this$0.eglBase.getEglBaseContext();

                    // PeerConnectionFactory.initialize must run before the builder creates a
                    // factory.
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.this$0.context.getApplicationContext()).
                            createInitializationOptions());
                    DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(this.this$0.eglContext, true, false);
                    DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(this.this$0.eglContext);
                    RoomMediaSession.factory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();

                    MediaConstraints audioConstraints = new MediaConstraints();
                    audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                    audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

                    RoomMediaSession.mediaStream = RoomMediaSession.factory.createLocalMediaStream("ARDAMS");
                    RoomMediaSession.audioSource = RoomMediaSession.factory.createAudioSource(audioConstraints);
                    RoomMediaSession.audioTrack = RoomMediaSession.factory.createAudioTrack("ARDAMSa0", RoomMediaSession.audioSource);
                    RoomMediaSession.mediaStream.addTrack(RoomMediaSession.audioTrack);

                    // Uses Camera2 when the device supports it, otherwise Camera1.
                    RoomMediaSession.videoCapturer = Camera2Enumerator.isSupported(this.this$0.context.getApplicationContext()) ? RoomMediaSession.findCapturer(new Camera2Enumerator(this.this$0.context.getApplicationContext())) : RoomMediaSession.findCapturer(new Camera1Enumerator(true));
                    // Without a camera that opens, the stream carries audio only.
                    if (RoomMediaSession.videoCapturer != null) {
                        this.this$0.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.this$0.eglContext);
                        RoomMediaSession.videoSource = RoomMediaSession.factory.createVideoSource(RoomMediaSession.videoCapturer.isScreencast());
                        // The capturer must be initialized with the source's observer before capture
                        // starts. Capture is requested at 800x480 and 30 frames per second.
                        RoomMediaSession.videoCapturer.initialize(this.this$0.surfaceTextureHelper, this.this$0.context, RoomMediaSession.videoSource.getCapturerObserver());
                        RoomMediaSession.videoCapturer.startCapture(800, 480, 30);

                        // The stream and track ids are fixed, so only one set of local media exists at
                        // a time.
                        RoomMediaSession.videoTrack = RoomMediaSession.factory.createVideoTrack("ARDAMSv0", RoomMediaSession.videoSource);
                        RoomMediaSession.videoTrack.setEnabled(true);
                        RoomMediaSession.mediaStream.addTrack(RoomMediaSession.videoTrack);
                    }
                }
            }

            this.val$stream.mediaStream = RoomMediaSession.mediaStream;
        }

        // Local media is announced before the offer, so the app can render the preview at once.
        RoomMediaSession.notifyMediaAvailable(this.val$stream);

        final MediaConstraints mediaConstraints = RoomMediaSession.createConstraints();
        final RoomMediaSession.SdpHandler sdpHandler = this.this$0.new SdpHandler(this.val$stream, true);
        final RoomMediaSession.PeerObserver observer = this.this$0.new PeerObserver(sdpHandler, this.val$stream);
        org.webrtc.PeerConnection peerConnection = RoomMediaSession.factory.createPeerConnection(this.this$0.iceServers, mediaConstraints, observer);
        peerConnection.addStream(this.val$stream.mediaStream);

        RoomMediaSession.SdpHandler sdpHandler2 = observer.sdpHandler;

        org.webrtc.PeerConnection peerConnection1 = peerConnection;
        this.val$stream.local = true;
        this.val$stream.state = MilatroStream.StreamState.CONNECTING;
        this.val$stream.peerConnection = peerConnection1;
        this.val$stream.mediaConstraints = new MediaConstraints();
        this.val$stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.val$stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection1.createOffer(sdpHandler2, this.val$stream.mediaConstraints);
    }
}
