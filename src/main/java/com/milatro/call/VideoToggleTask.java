/*
 * Turns local video on or off for a session. Once video is set up it only enables or disables the
 * existing video track. Otherwise an enable request upgrades an audio-only call: it rebuilds the
 * local stream with a new audio track on the shared audio source, starts camera capture and adds a
 * video track. It then tells the call listener about the new stream and sends a fresh offer asking
 * for audio and video. A disable request before video is set up does nothing.
 */
package com.milatro.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SurfaceTextureHelper;

final class VideoToggleTask implements Runnable {
    final WebRtcSession session;
    final boolean enabled;

    VideoToggleTask(WebRtcSession session, boolean enabled) {
        this.session = session;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (session.call.videoInitialized) {
            if (session.videoTrack != null) {
                session.videoTrack.setEnabled(enabled);
            }
        } else {
            // Upgrade an audio-only call to video and renegotiate.
            if (enabled) {
                session.call.eglContext = session.eglContext;
                // The old stream is taken off the connection before it is disposed, so the
                // connection never holds a disposed stream.
                session.peerConnection.removeStream(session.mediaStream);
                session.mediaStream.dispose();
                // Timestamp suffixes give the new stream and tracks ids that differ from those
                // they replace.
                session.mediaStream = session.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
                session.audioTrack = session.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), session.audioSource);
                session.audioTrack.setEnabled(true);
                session.mediaStream.addTrack(session.audioTrack);

                session.videoCapturer = session.createVideoCapturer();
                session.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", session.eglContext);
                session.videoSource = session.peerConnectionFactory.createVideoSource(session.videoCapturer.isScreencast());
                int width = 800;
                int height = 480;
                // Quality 0 gives 800x480, 1 gives 1280x720 and 2 gives 1920x1080; any other value
                // keeps the 800x480 default. Capture runs at 30 frames per second.
                switch (session.call.quality) {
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
                // The capturer must be initialized with the texture helper and the source's
                // observer before startCapture, so frames reach the video source.
                session.videoCapturer.initialize(session.surfaceTextureHelper, session.context,
                        session.videoSource.getCapturerObserver());
                session.videoCapturer.startCapture(width, height, 30);
                session.videoTrack = session.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), session.videoSource);
                session.videoTrack.setEnabled(true);
                session.mediaStream.addTrack(session.videoTrack);
                session.call.setVideoCall(true);
                // From now on a toggle only enables or disables the track instead of rebuilding
                // the stream.
                session.call.videoInitialized = true;
                session.call.localStream = session.mediaStream;
                if (session.call.callListener != null) {
                    session.call.callListener.onLocalStream(session.call);
                }

                session.peerConnection.addStream(session.mediaStream);
                final MediaConstraints sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                // Mode 0 leaves the offer's directions as created before it becomes the local
                // description.
                final SdpCreateObserver sdpObserver = new SdpCreateObserver(true, session.call);
                session.peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
            }
        }
    }
}
