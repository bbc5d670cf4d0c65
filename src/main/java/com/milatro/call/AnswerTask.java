/*
 * Runs the session's createAnswer with the stored observer and constraints, so an answer can be
 * queued on an executor; the observer then receives the created description.
 */
package com.milatro.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

final class AnswerTask implements Runnable {
    final WebRtcSession session;
    final SdpObserver observer;
    final MediaConstraints constraints;

    AnswerTask(WebRtcSession session, SdpObserver observer, MediaConstraints constraints) {
        this.session = session;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public void run() {
        session.peerConnection.createAnswer(observer, constraints);
    }
}
