/*
 * Handles the result of setting a local or remote session description on a call's WebRtcSession. A
 * successful set schedules work on the client's executor. A local description becomes an
 * SdpMessage for the session listener and marks the call's local side set, while a remote one
 * marks the remote side set. The side that matches the call's direction then drains ICE candidates
 * queued in client.pendingSignals for that call, and a remote set may go on to create an answer
 * through AnswerTask. Create callbacks and set failures do nothing.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SetSdpObserver implements SdpObserver {

    /**
     * True when the description just set was the local one; it picks which branch onSetSuccess
     * takes.
     */
    private boolean isLocal;
    /**
     * Only read on the remote branch; a local set never creates an answer, whatever this holds.
     */
    private boolean shouldCreateAnswer;
    private MilatroCall call;

    public SetSdpObserver(boolean isLocal,
                          boolean shouldCreateAnswer,
                          MilatroCall call) {
        this.isLocal = isLocal;
        this.shouldCreateAnswer = shouldCreateAnswer;
        this.call = call;
    }

    /**
     * Nothing is done when a description is created; this observer acts only on set results.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {
        final MilatroClient client = this.call.client;
        // The handling runs later on client.executor, so call fields are read when the task runs,
        // not when the callback fires.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcSession webRtcSession = call.mediaSession;
                // If the call's mediaSession is gone by then, the task stops before any flag is
                // set or any queued signal is read.
                if (webRtcSession == null) return;
                if (isLocal) {
                    final SessionDescription sdp = webRtcSession.localDescription;
                    if (webRtcSession.listener != null) {
                        // OFFER is the default, so a description type other than the three checked
                        // is still sent as an offer.
                        int type = SdpMessage.Type.OFFER;
                        if (sdp.type == SessionDescription.Type.OFFER) {
                            type = SdpMessage.Type.OFFER;
                        } else if (sdp.type == SessionDescription.Type.PRANSWER) {
                            type = SdpMessage.Type.PRANSWER;
                        } else if (sdp.type == SessionDescription.Type.ANSWER) {
                            type = SdpMessage.Type.ANSWER;
                        }
                        SdpMessage sdpMessage = new SdpMessage(type, sdp.description);
                        webRtcSession.listener.onSdp(sdpMessage);
                    }
                    // The flag is set even when no listener is attached to forward the SDP.
                    call.localDescriptionSet = true;
                    // Incoming calls drain here, after their local description; outgoing calls
                    // drain on the remote branch below. Either way only a status of 200 or 1000
                    // allows it; otherwise the queue is left as it is.
                    if (!call.outgoing && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                        // Apply the signaling messages that arrived before the description was set
                        String key = call.getCallId() + call.callKeySuffix;
                        // No queue under this key means no signal was held back, and nothing is
                        // done.
                        LinkedBlockingQueue<SignalMessage> queue = client.pendingSignals.get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                SignalMessage message = queue.poll();
                                try {
                                    // Each message's data is parsed as JSON and added as an ICE
                                    // candidate. A message that fails to parse is logged and
                                    // dropped while the loop goes on. The queue is emptied but
                                    // stays in the map.
                                    webRtcSession.addIceCandidateFromJson(new JSONObject(message.data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    call.remoteDescriptionSet = true;
                    // Outgoing calls wait for the remote description before applying held-back
                    // candidates.
                    if (call.outgoing && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                        String key = call.getCallId() + call.callKeySuffix;
                        LinkedBlockingQueue<SignalMessage> queue = client.pendingSignals.get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                SignalMessage message = queue.poll();
                                try {
                                    webRtcSession.addIceCandidateFromJson(new JSONObject(message.data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // An answer is created only after a remote description is set and
                // shouldCreateAnswer is true. Audio is always requested; video only for a video
                // call.
                if (!isLocal && shouldCreateAnswer) {
                    MediaConstraints constraints = new MediaConstraints();
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    if (call.isVideoCall()) {
                        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    } else {
                        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
                    }
                    SdpCreateObserver observer = new SdpCreateObserver(false, call);
                    // The answer is built on WebRtcSession's own executor, and its result goes to
                    // an SdpCreateObserver made for this call.
                    WebRtcSession.executor.execute(new AnswerTask(webRtcSession, observer, constraints));
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String s) {

    }

    /**
     * A failed set changes no flag and leaves any queued signals pending.
     */
    @Override
    public void onSetFailure(String s) {
    }
}
