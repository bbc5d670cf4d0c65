/*
 * Represents one voice or video call and drives its signalling and media. An outgoing call is
 * built with a context and sent as a CALL_START packet by makeCall. An incoming call registers
 * itself under its callId; initAnswer reads the pending packet for that id and starts a
 * WebRtcSession, and answer then applies stored remote SDP and queued ICE candidates. Local SDP
 * and candidates come back through mediaListener and leave as CALL_SDP_CANDIDATE packets. All
 * calls share the static audioManager and CommonState's request counter and session count, and
 * hangup or releaseResources tear the call down.
 */
package com.milatro.call;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.common.CallAudioManager;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall {
    /**
     * Set by makeCall from CommonState.lastRequestId and used as this call's key in
     * client.callsById.
     */
    public int requestId;
    public String callId; //Unique call id
    /**
     * Appended to callId to form the key under which client.sdpMessages and client.pendingSignals
     * hold this call's entries. answer and hangup concatenate it without a null check.
     */
    public String callKeySuffix;
    public String custom;
    private String to;
    private String from;
    private boolean videoCall;
    public boolean phoneToApp; //true if this is phone-to-app call
    public boolean appToPhone;
    public String customData;
    JSONObject callData;
    private boolean mute;
    public String toAlias;
    public String fromAlias;
    /**
     * Holds numeric status codes set in this class: 180 in initAnswer, 200 in answer, 1000 once
     * media connects after 200, and 487 after hangup. hangup also checks for 486 and 603.
     */
    public int callStatus;
    public SignalingState signalingState;
    /**
     * Only stored by setQuality; nothing here reads it.
     */
    int quality;
    boolean isTransfer;
    public MediaStream remoteStream;
    public boolean outgoing;
    public boolean videoInitialized;
    public boolean mediaReady;

    public MilatroCallListener callListener;
    /**
     * answer drains the candidates queued in client.pendingSignals only when this is true.
     */
    public boolean localDescriptionSet;
    public boolean remoteDescriptionSet;
    MediaStream localStream;
    EglBase.Context eglContext;
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private String customId;
    /**
     * When true, initAnswer reports onHandledOnAnotherDevice, answer reports error -2, and hangup
     * sends no signalling request.
     */
    public boolean handledElsewhere;
    public MilatroClient client;
    public WebRtcSession mediaSession;
    Context context;

    /**
     * getValue returns the ordinal-like code 0 to 4, narrowed to short.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        private final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }
    }

    /**
     * Plain holder filled by the stats task and handed to CallStatsListener.onCallStats.
     */
    public static class MilatroCallStats {
        public int callPacketsReceived;
        public int callBytesReceived;
        public int callPacketsLost;
        public long timeStamp;
    }

    /**
     * Callbacks fire only when callListener is non-null. The state changes sent from this class
     * pass -1 as sipCode and an empty sipReason.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onError(MilatroCall milatroCall, int code, String message);

        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String reason);

        void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject info);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Shared by every call. makeCall or answer creates it only if it is null, hangup always stops
     * and clears it, and releaseResources does so only for the last media session.
     */
    static CallAudioManager audioManager;
    // Re-applies the audio device whenever audio focus is gained
    static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every gain variant routes audio back to the default device. Loss events match no
            // case, so nothing is done for them.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioManager.setAudioDevice(audioManager.defaultAudioDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audioManager.setAudioDevice(audioManager.defaultAudioDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    audioManager.setAudioDevice(audioManager.defaultAudioDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    audioManager.setAudioDevice(audioManager.defaultAudioDevice);
                    break;
            }
        }
    };

    /**
     * Constructor for an outgoing call. It leaves callId unset and does not touch callsByCallId;
     * makeCall registers the call in callsById under a request id instead.
     */
    public MilatroCall(Context context, MilatroClient client, String from, String to) {
        this.context = context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
    }

    /**
     * Constructor for an incoming call. It registers the call in client.callsByCallId at once;
     * context stays unset until initAnswer assigns it.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.client = client;
        this.from = from;
        this.to = to;
        client.callsByCallId.put(callId, this);
    }

    /**
     * Created lazily with the call's context. An incoming call gets that context only in
     * initAnswer, so this should be called after initAnswer has run.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localView == null) {
            localView = new SurfaceViewRenderer(context);
        }
        return localView;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null) {
            remoteView = new SurfaceViewRenderer(context);
        }
        return remoteView;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPhoneToAppCall() {
        return this.phoneToApp;
    }

    public boolean isAppToPhoneCall() {
        return this.appToPhone;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return this.callStatus;
    }

    public boolean isMute() {
        return this.mute;
    }

    public String getFromAlias() {
        return this.fromAlias;
    }

    public String getToAlias() {
        return this.toAlias;
    }

    public String getCustomDataFromYourServer() {
        return this.customData;
    }

    public String getCustomId() {
        return this.customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The assignment runs as a task on the client's executor, so it does not take effect by the
     * time this method returns.
     */
    public void setCallListener(final MilatroCallListener callListener) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.callListener = callListener;
            }
        });
    }

    public SignalingState getState() {
        return this.signalingState;
    }

    /**
     * Allocates a request id under CommonState.lock, so concurrent senders never share an id. It
     * registers the listener in statusListeners under that id, then sends CALL_DTMF with the
     * digits for this callId. The packet is not sent when packetSender is null.
     */
    public void sendDTMF(String digits, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        int requestId = 0;
        synchronized (CommonState.lock) {
            CommonState.lastRequestId++;
            requestId = CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        Packet packet = new Packet(MessageType.CALL_DTMF);
        packet.putValue("requestId", Long.valueOf(requestId));
        packet.putValue("callId", callId);
        packet.putValue("digits", digits);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * Make a call
     */
    public void makeCall() {
        // All work runs on the client's executor, so the null and connection checks happen there
        // and not on the caller's thread.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                // When the client is not connected, the call is reported through onError with code
                // -1 and no packet is sent.
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }

                // The first call to need audio creates the shared manager and starts it with the
                // focus listener. Later calls reuse it.
                if (audioManager == null) {
                    audioManager = CallAudioManager.create(context, videoCall);
                    audioManager.start(new CallAudioManager.AudioManagerEvents() {

                    }, MilatroCall.audioFocusListener);
                }
                // The request id is stored in the requestId field. The call is put in callsById
                // before the packet is sent, so it is already registered when the request goes
                // out.
                synchronized (CommonState.lock) {
                    CommonState.lastRequestId++;
                    requestId = CommonState.lastRequestId;
                }
                client.callsById.put(requestId, MilatroCall.this);
                Packet packet = new Packet(MessageType.CALL_START);
                packet.putValue("requestId", requestId);
                packet.putValue("toNumber", getTo());
                packet.putValue("fromNumber", getFrom());
                packet.putValue("video", isVideoCall());
                // The custom field is included only when set.
                if (custom != null) {
                    packet.putValue("custom", custom);
                }
                if (client.packetSender != null) {
                    client.packetSender.send(packet);
                }
            }
        });
    }

    /**
     * The context and client arguments replace the fields only after the checks pass. The task
     * itself is queued on the executor of the client already held in the field.
     */
    public void initAnswer(final Context context, final MilatroClient client) {
        this.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }

                // A status of 487 makes it report ENDED and return without touching the media.
                if (callStatus == 487) {
                    signalingState = SignalingState.ENDED;
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                }

                if (handledElsewhere) {
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(MilatroCall.this, signalingState, "This call is handled from another device.");
                    }
                    return;
                }
                MilatroCall.this.context = context;
                MilatroCall.this.client = client;
                // The 180 state request goes out before the pending packet is read. It is sent
                // even if no packet is pending.
                EventRequests.callStateRequest(MilatroCall.this.client, callId, 180);
                // Without a pending packet for this callId no media session is created, and a
                // later answer throws.
                Packet incomingCallInfoPacket = MilatroCall.this.client.pendingPackets.get(callId);
                if (incomingCallInfoPacket != null) {
                    try {
                        incomingCallInfoPacket.parseJson();
                        boolean fromInternal = incomingCallInfoPacket.getBoolean("fromInternal");
                        JSONObject customData = null;
                        if (incomingCallInfoPacket.json != null) {
                            customData = incomingCallInfoPacket.json.optJSONObject("data");
                        }
                        // Each iceServers entry needs urls, username and credential. If any is
                        // missing, the JSONException skips the rest of setup, so callStatus,
                        // phoneToApp and mediaSession stay unchanged.
                        JSONArray iceServersParam = (JSONArray) incomingCallInfoPacket.getValue("iceServers");
                        LinkedList<IceServer> iceServers = new LinkedList<IceServer>();
                        for (int i = 0; i < iceServersParam.length(); i++) {
                            JSONObject item = iceServersParam.getJSONObject(i);
                            iceServers.add(new IceServer(item.getString("urls"), item.getString("username"), item.getString("credential")));
                        }
                        // A packet marked fromInternal false means the call came from a phone, so
                        // phoneToApp is set.
                        phoneToApp = !fromInternal;
                        callData = customData;
                        callStatus = 180;
                        mediaSession = new WebRtcSession(MilatroCall.this, iceServers, mediaListener);
                        mediaSession.start(false);
                        // Counts the started media sessions; hangup lowers it
                        // again and uses it to decide whether shared media is stopped.
                        CommonState.mediaSessionCount++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * answer needs initAnswer to have created mediaSession first. Like the other actions, it runs
     * on the client's executor.
     */
    public void answer() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                if (handledElsewhere) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                    }
                    return;
                }

                if (mediaSession == null) {
                    throw new MilatroException("initAnswer method has not been called.");
                }

                if (audioManager == null) {
                    audioManager = CallAudioManager.create(context, videoCall);
                    audioManager.start(new CallAudioManager.AudioManagerEvents() {

                    }, MilatroCall.audioFocusListener);
                }
                // Sends the 200 state request, then records status 200 and ANSWERED before the
                // listener is told "Starting".
                EventRequests.callStateRequest(client, callId, 200);
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                }

                String callKey = callId + callKeySuffix;
                SignalMessage message = client.sdpMessages.get(callKey);
                if (message != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.data);
                        mediaSession.setRemoteSdpFromJson(MilatroCall.this, jsonObject);
                        // The entry is removed only after a successful parse; on a JSONException
                        // it stays in sdpMessages.
                        client.sdpMessages.remove(callKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This expects pendingSignals to hold an entry under callKey whenever
                // localDescriptionSet is set.
                if (localDescriptionSet) {
                    // Each queued candidate is parsed and added separately, so one bad message is
                    // printed and skipped without stopping the rest.
                    LinkedBlockingQueue<SignalMessage> queuedMessages = client.pendingSignals.get(callKey);
                    while (!queuedMessages.isEmpty()) {
                        SignalMessage msg = queuedMessages.poll();
                        try {
                            JSONObject jsonObject = new JSONObject(msg.data);
                            mediaSession.addIceCandidateFromJson(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * hangup is asynchronous. It clears this call's pending entries, sends at most one signalling
     * request, and then releases media, views and the shared audio manager.
     */
    public void hangup() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                // With no media session there is nothing to tear down, so no entries are cleared
                // and no request is sent.
                if (mediaSession == null) return;
                if (callId != null) {
                    String callKey = callId + callKeySuffix;
                    client.sdpMessages.remove(callKey);
                    client.pendingSignals.remove(callKey);
                    client.pendingPackets.remove(callId);
                    // No request is sent when another device handled the call, or when the status
                    // is already 486, 603 or 487.
                    if (!handledElsewhere && callStatus != 486 && callStatus != 603 && callStatus != 487) {
                        // An unanswered incoming call is declined as busy, anything else is stopped
                        if (outgoing || callStatus == 1000 || callStatus == 200 || callStatus == 487) {
                            EventRequests.stopCallRequest(client, callId);
                        } else {
                            EventRequests.callStateRequest(client, callId, 486);
                        }
                    }
                    client.callsByCallId.remove(callId);
                }
                // The status is set to 487 so a later initAnswer reports ENDED.
                callStatus = 487;
                signalingState = SignalingState.ENDED;
                // The test runs before the count drops, so the last live session sees 1 and stops
                // everything. Example: two calls give a count of 2; the first hangup sees 2 (stopAll
                // false) and leaves 1; the second sees 1 (stopAll true) and leaves 0.
                boolean stopAll = CommonState.mediaSessionCount <= 1;
                if (mediaSession != null) {
                    CommonState.mediaSessionCount--;
                    mediaSession.stop(stopAll);
                    mediaSession = null;
                }
                if (localView != null) {
                    localView.release();
                    localView = null;
                }
                if (remoteView != null) {
                    remoteView.release();
                    remoteView = null;
                }
                // Unlike releaseResources, hangup stops the shared audio manager whatever the
                // session count is.
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }

    /**
     * The flag is stored even without a session, and onRemoteStream applies it again once the
     * remote stream arrives.
     */
    public void mute(boolean mute) {
        this.mute = mute;
        if (mediaSession != null) {
            mediaSession.setMuted(this.mute);
        }
    }

    public void setSpeakerphoneOn(boolean loudspeaker) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(loudspeaker);
        }
    }

    public boolean isSpeakerPhoneOn() {
        // Reports false while no call has created the shared audio manager.
        return audioManager != null && audioManager.audioManager.isSpeakerphoneOn();
    }

    /**
     * Only the first local video track is rendered. The view is released and re-initialised with
     * the session's EGL context on every call, and it is mirrored as a self view.
     */
    public void renderLocalView(boolean isOverlay) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer localView = getLocalView();
            localView.release();
            localView.init(eglContext, null);
            localView.setMirror(true);
            localView.setZOrderMediaOverlay(isOverlay);
            localStream.videoTracks.get(0).addSink(localView);
        }
    }

    /**
     * Same steps as renderLocalView for the first remote video track, without mirroring.
     */
    public void renderRemoteView(boolean isOnTop) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer remoteView = getRemoteView();
            remoteView.release();
            remoteView.init(eglContext, null);
            remoteView.setMirror(false);
            remoteView.setZOrderMediaOverlay(isOnTop);
            remoteStream.videoTracks.get(0).addSink(remoteView);
        }
    }

    /**
     * The stats task runs on the media session's own executor. The listener is never called if no
     * session exists.
     */
    public void getStats(CallStatsListener listener) {
        if (mediaSession != null) {
            mediaSession.executor.execute(new StatsTask(mediaSession, listener));
        }
    }

    public void enableVideo(boolean enable) {
        if (mediaSession != null) {
            mediaSession.executor.execute(new VideoToggleTask(mediaSession, enable));
        }
    }

    /**
     * The capturer is a static field of WebRtcSession shared by all sessions. Switching works only
     * when it is a camera capturer; otherwise nothing happens and the handler is not called.
     */
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler listener) {
        if (mediaSession != null && WebRtcSession.videoCapturer != null) {
            if (WebRtcSession.videoCapturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer videoCapturer = (CameraVideoCapturer) WebRtcSession.videoCapturer;
                videoCapturer.switchCamera(listener);
            }
        }
    }

    /**
     * A fresh request id is taken under the lock, but no listener is registered for it, so nothing
     * here receives a reply.
     */
    public void sendCallInfo(JSONObject info) {
        Packet packet = new Packet(MessageType.CALL_INFO);
        synchronized (CommonState.lock) {
            CommonState.lastRequestId++;
            packet.putValue("requestId", CommonState.lastRequestId);
        }
        packet.putValue("callId", callId);
        packet.putValue("info", info);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * remove decides whether the call also leaves client.callsByCallId. The pending-SDP and
     * candidate entries are cleared only when a non-empty suffix is set.
     */
    public final void releaseResources(boolean remove) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (callId != null) {
            if (callKeySuffix != null && callKeySuffix.length() > 0) {
                String callKey = callId + callKeySuffix;
                client.sdpMessages.remove(callKey);
                client.pendingSignals.remove(callKey);
            }
            client.pendingPackets.remove(callId);
            if (remove) {
                client.callsByCallId.remove(callId);
            }
        }

        // The count is read before it is lowered, so the shared audio manager is stopped only
        // when this is the last session.
        boolean stopAll = CommonState.mediaSessionCount <= 1;
        if (mediaSession != null) {
            CommonState.mediaSessionCount--;
            mediaSession.stop(stopAll);
            mediaSession = null;
        }
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        // Only the last session stops the shared audio manager.
        if (stopAll && audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
    }

    /**
     * Sends only the 486 state request. The call's media and entries stay in place until hangup or
     * releaseResources.
     */
    public void reject() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        EventRequests.callStateRequest(client, callId, 486);
    }

    /**
     * Transfer is allowed only for a phone-to-app or app-to-phone call whose status is 200 or
     * 1000. Otherwise the listener gets -1 or -2 and no request id is taken.
     */
    public void transferToUserId(String transferTo, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!appToPhone && !phoneToApp) {
            listener.onError(new MilatroError(-1, "Only can transfer in an app-to-phone or a phone-to-app call"));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            listener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }

        int requestId = 0;
        synchronized (CommonState.lock) {
            CommonState.lastRequestId++;
            requestId = CommonState.lastRequestId;
        }
        CommonState.statusListeners.put(requestId, listener);
        Packet packet = new Packet(MessageType.TRANSFER_CALL);
        packet.putValue("requestId", Long.valueOf(requestId));
        packet.putValue("callId", callId);
        // The target is sent as an internal number, with the same string used as its alias.
        JSONObject toObject = new JSONObject();
        try {
            toObject.put("number", transferTo);
            toObject.put("type", "internal");
            toObject.put("alias", transferTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        packet.putValue("to", toObject);
        if (client.packetSender != null) {
            client.packetSender.send(packet);
        }
    }

    /**
     * onSuccess is called right after restartAudioOffer(true) returns, not after any reply. If
     * there is no media session, the listener is not called at all.
     */
    public void hold(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        // Video calls are refused, as unHold refuses them.
        if (videoCall) {
            listener.onError(new MilatroError(-1, "Only can hold a voice call."));
            return;
        }
        // Status 1000 counts as answered too, since it replaces 200 once media connects.
        if (callStatus != 200 && callStatus != 1000) {
            listener.onError(new MilatroError(-1, "Call not answered."));
            return;
        }
        if (mediaSession != null) {
            mediaSession.restartAudioOffer(true);
            listener.onSuccess();
        }
    }

    public void unHold(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (videoCall) {
            listener.onError(new MilatroError(-1, "Only can hold a voice call."));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            // unHold uses code -2 for an unanswered call, where hold uses -1.
            listener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }
        if (mediaSession != null) {
            mediaSession.restartAudioOffer(false);
            listener.onSuccess();
        }
    }

    /**
     * Receives WebRtcSession events for this call and turns local SDP and candidates into
     * CALL_SDP_CANDIDATE packets, distinguished by the "type" value "sdp" or "candidate".
     */
    private WebRtcSession.Listener mediaListener = new WebRtcSession.Listener() {
        @Override
        public void onSdp(SdpMessage sdpMessage) {
            try {
                JSONObject sdp = new JSONObject();
                sdp.put("sdp", sdpMessage.sdp);
                // If the type matches none of the three, the JSON has no "type" key.
                if (sdpMessage.type == SdpMessage.Type.OFFER) {
                    sdp.put("type", "offer");
                } else if (sdpMessage.type == SdpMessage.Type.ANSWER) {
                    sdp.put("type", "answer");
                } else if (sdpMessage.type == SdpMessage.Type.PRANSWER) {
                    sdp.put("type", "pranswer");
                }
                Packet packet = new Packet(MessageType.CALL_SDP_CANDIDATE);
                packet.putValue("callId", callId);
                packet.putValue("data", sdp);

                // The request id comes from the same shared counter as every other request.
                synchronized (CommonState.lock) {
                    CommonState.lastRequestId++;
                    packet.putValue("requestId", CommonState.lastRequestId);
                }
                packet.putValue("type", "sdp");
                client.packetSender.send(packet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(IceCandidateMessage candidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.candidate);

                Packet packet = new Packet(MessageType.CALL_SDP_CANDIDATE);
                packet.putValue("callId", callId);

                synchronized (CommonState.lock) {
                    CommonState.lastRequestId++;
                    packet.putValue("requestId", CommonState.lastRequestId);
                }
                packet.putValue("type", "candidate");
                packet.putValue("data", data);
                client.packetSender.send(packet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSignalingState(int signalingState) {
            // CONNECTED moves an answered call from 200 to 1000. Other statuses, such as 180, are
            // left as they are, and the listener is told in either case.
            if (signalingState == WebRtcSession.Listener.SignalType.CONNECTED) {
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }

            if (signalingState == WebRtcSession.Listener.SignalType.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            mediaSession.setMuted(mute);
        }
    };
}
