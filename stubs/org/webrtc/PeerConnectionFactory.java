// Stand-in for the WebRTC library (no media), written for this project's tests.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Makes sources, tracks, streams and peer connections. Each factory has one daemon thread on
 * which every callback of its peer connections runs.
 */
public final class PeerConnectionFactory {

    private static volatile boolean initialized;

    /** Options for initialize. */
    public static final class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static final class Builder {
            private final Context applicationContext;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    /** Builds a factory; initialize must have been called first. */
    public static final class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory);
        }
    }

    public static void initialize(InitializationOptions options) {
        // The options are ignored; WebRTC loads its native code and keeps the application context
        // here.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-stand-in-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    private int connectionCount;

    private PeerConnectionFactory(VideoEncoderFactory videoEncoderFactory,
            VideoDecoderFactory videoDecoderFactory) {
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored, so the track is not tied to it, unlike in WebRTC, where the track
        // takes its media from that source.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        // Likewise the video source is ignored, so nothing links this track to the capturer that
        // feeds the source.
        return new VideoTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            PeerConnection.Observer observer) {
        int number;
        synchronized (this) {
            number = ++connectionCount;
        }
        return new PeerConnection(this, configuration, observer, number);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        // The constraints are ignored here.
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    /** Stops the callback thread once the callbacks already queued have run. */
    public void dispose() {
        callbackThread.shutdown();
    }

    /** Queues a callback on this factory's thread; after dispose it is dropped. */
    void post(Runnable callback) {
        try {
            callbackThread.execute(callback);
        } catch (RejectedExecutionException e) {
            // The factory was disposed: nothing more is delivered.
        }
    }
}
