/*
 * Runs end-to-end calls between clients connected to the test server. dial makes alice's call and
 * waits for CALLING. incoming takes bob's side from his ConnectionEvents map. answer runs
 * initAnswer and then answer, and returns only when both sides report ANSWERED, a remote stream
 * and CONNECTED media. The tests build on this path to check rejection, hang-up from either side,
 * in-call controls, camera and audio routing, transfer of a call from a phone, notices to a user's
 * other device, and errors reported by the server.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.CallEvents;
import com.milatro.Changes;
import com.milatro.ChatServerRule;
import com.milatro.ConnectionEvents;
import com.milatro.MilatroClient;
import com.milatro.Result;
import com.milatro.StandInTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.TrackState;

public class CallTest extends StandInTest {
    Context context;
    MilatroClient alice;
    MilatroClient bob;
    /**
     * JUnit builds a new test object for each test method, so these listeners start empty in every
     * test.
     */
    ConnectionEvents bobEvents = new ConnectionEvents();
    CallEvents aliceCall = new CallEvents();
    CallEvents bobCall = new CallEvents();

    @Before
    public void connect() throws Exception {
        context = RuntimeEnvironment.getApplication();
        alice = ChatServerRule.connect("alice", new Changes());
        bob = ChatServerRule.connect("bob", new Changes(), bobEvents);
    }

    /** Alice calls the user; returns her call once it is CALLING. */
    MilatroCall dial(String to, boolean video) throws Exception {
        MilatroCall call = new MilatroCall(context, alice, "alice", to);
        call.setVideoCall(video);
        call.setCallListener(aliceCall);
        // The call id is read only after CALLING; makesVoiceAndVideoCalls expects it to start with
        // "call-".
        call.makeCall();
        aliceCall.await("state:CALLING");
        return call;
    }

    /** Bob's side of the call, once it has rung on his client. */
    MilatroCall incoming(ConnectionEvents events, MilatroCall call, CallEvents listener) throws Exception {
        // Awaiting the word first means the map lookup below cannot come back empty for this id.
        events.await("call:" + call.getCallId());
        MilatroCall incoming = events.calls.get(call.getCallId());
        incoming.setCallListener(listener);
        return incoming;
    }

    /** Bob takes the call: both sides end up answered with media connected. */
    MilatroCall answer(MilatroCall call) throws Exception {
        return answer(call, incoming(bobEvents, call, bobCall));
    }

    MilatroCall answer(MilatroCall call, MilatroCall bobs) throws Exception {
        // Events keeps each word until it is awaited, so the awaits below take their words
        // whenever they came, not only in the order written.
        bobs.initAnswer(context, bob);
        bobCall.await("local");
        aliceCall.await("state:RINGING");
        bobs.answer();
        bobCall.await("state:ANSWERED");
        aliceCall.await("state:ANSWERED");
        // The helper returns only after both sides have their remote stream and CONNECTED media,
        // so callers act on a call whose media is up.
        for (CallEvents side : new CallEvents[]{aliceCall, bobCall}) {
            side.await("remote");
            side.await("media:CONNECTED");
        }
        return bobs;
    }

    @Test
    public void makesVoiceAndVideoCalls() throws Exception {
        MilatroCall voice = dial("bob", false);
        assertTrue(voice.getCallId().startsWith("call-"));
        MilatroCall bobsVoice = incoming(bobEvents, voice, bobCall);
        assertEquals("alice", bobsVoice.getFrom());
        assertEquals("bob", bobsVoice.getTo());
        assertFalse(bobsVoice.isVideoCall());
        // The second call's bob side gets its own CallEvents, so its words stay apart from the
        // first call's.
        MilatroCall video = dial("bob", true);
        assertTrue(incoming(bobEvents, video, new CallEvents()).isVideoCall());
        voice.hangup();
        video.hangup();

        // nobody is not one of the server's users, so the server refuses with code 3; the offline
        // call uses a client that never connected and fails with -1.
        MilatroCall nobody = new MilatroCall(context, alice, "alice", "nobody");
        nobody.setCallListener(aliceCall);
        nobody.makeCall();
        aliceCall.await("error:3:To type is not internal or external.");
        MilatroCall offline = new MilatroCall(context, new MilatroClient(context), "alice", "bob");
        offline.setCallListener(aliceCall);
        offline.makeCall();
        aliceCall.await("error:-1:MilatroClient has not been connected yet.");
    }

    @Test
    public void ringsAndAnswersWithSignalsQueuedUntilTheSdpIsSet() throws Exception {
        MilatroCall call = dial("bob", true);
        MilatroCall bobs = incoming(bobEvents, call, bobCall);
        // alice's offer and candidate wait on bob's client until he starts answering
        Result.waitUntil(() -> bob.sdpMessages.containsKey(call.getCallId() + bobs.callKeySuffix)
                && bob.pendingSignals.containsKey(call.getCallId() + bobs.callKeySuffix));
        // While the offer and candidate are still waiting, the incoming side's media is not ready.
        assertFalse(bobs.mediaReady);
        answer(call, bobs);
        assertEquals(MilatroCall.SignalingState.ANSWERED, call.getState());
        assertEquals(MilatroCall.SignalingState.ANSWERED, bobs.getState());
        // Alice dialled a video call, so her remote stream has one video track; bob's remote
        // stream has one audio track.
        assertEquals(1, call.remoteStream.videoTracks.size());
        assertEquals(1, bobs.remoteStream.audioTracks.size());
        assertEquals(1000, call.getCallStatus());
        call.hangup();
        bobCall.await("state:ENDED");
    }

    @Test
    public void rejectsAndHangsUpFromEitherSide() throws Exception {
        MilatroCall refused = dial("bob", false);
        // A reject on bob's side shows up as BUSY on alice's, and her client then drops the call
        // from callsByCallId.
        incoming(bobEvents, refused, bobCall).reject();
        aliceCall.await("state:BUSY");
        Result.waitUntil(() -> !alice.callsByCallId.containsKey(refused.getCallId()));

        MilatroCall byBob = dial("bob", false);
        MilatroCall bobs = answer(byBob);
        bobs.hangup();
        aliceCall.await("state:ENDED");
        // Clean-up is checked on both clients: each map loses the call and each side's media
        // session is released.
        Result.waitUntil(() -> !alice.callsByCallId.containsKey(byBob.getCallId()) && !bob.callsByCallId.containsKey(byBob.getCallId())
                && bobs.mediaSession == null && byBob.mediaSession == null);

        MilatroCall byAlice = dial("bob", false);
        MilatroCall bobs2 = answer(byAlice);
        byAlice.hangup();
        bobCall.await("state:ENDED");
        Result.waitUntil(() -> bobs2.mediaSession == null && !bob.callsByCallId.containsKey(byAlice.getCallId()));
    }

    @Test
    public void controlsARunningCall() throws Exception {
        MilatroCall call = dial("bob", false);
        MilatroCall bobs = answer(call);

        // The audio track's enabled flag is polled for up to ten seconds instead of checked at
        // once.
        call.mute(true);
        Result.waitUntil(() -> !TrackState.enabled(call.mediaSession.audioTrack));
        call.mute(false);
        Result.waitUntil(() -> TrackState.enabled(call.mediaSession.audioTrack));

        Result<Void> tones = new Result<>();
        // Digits and # are accepted; "x" gets the error answer checked below.
        call.sendDTMF("12#", tones);
        tones.get();
        Result<Void> badTones = new Result<>();
        call.sendDTMF("x", badTones);
        assertEquals("Failed to send a DTMF", badTones.error().getMessage());

        call.sendCallInfo(new JSONObject().put("note", "hi"));
        // Bob's word holds the JSON's compact text.
        bobCall.await("info:{\"note\":\"hi\"}");

        Result<Void> held = new Result<>();
        call.hold(held);
        held.get();
        Result<Void> unheld = new Result<>();
        call.unHold(unheld);
        unheld.get();
        Result<Void> transfer = new Result<>();
        // Transferring this call between two app users fails with code -1;
        // aCallFromAPhoneIsTransferred shows a transfer that succeeds.
        call.transferToUserId("carol", transfer);
        assertEquals(-1, transfer.error().getCode());

        final MilatroCall.MilatroCallStats[] stats = new MilatroCall.MilatroCallStats[1];
        // Stats come back through a callback, so the array holds them until the poll sees them;
        // received bytes above zero show that media flowed.
        call.getStats(s -> stats[0] = s);
        Result.waitUntil(() -> stats[0] != null);
        assertTrue(stats[0].callBytesReceived > 0);

        // bob turns his camera on: the voice call becomes a video call on both sides
        bobs.enableVideo(true);
        // This is a second local word for bob; the one from initAnswer was already taken in
        // answer.
        bobCall.await("local");
        Result.waitUntil(call::isVideoCall);
        assertEquals(1, bobs.localStream.videoTracks.size());
        call.setSpeakerphoneOn(true);
        assertTrue(call.isSpeakerPhoneOn());
        call.hangup();
        bobCall.await("state:ENDED");
    }

    @Test
    public void rendersAndSwitchesTheCameraAndRoutesAudio() throws Exception {
        // Dialling a video call already puts the audio in communication mode with the speaker on,
        // before bob answers.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MilatroCall call = dial("bob", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        MilatroCall bobs = answer(call);

        call.renderLocalView(true);
        // TrackState.draws checks that the local video track feeds the view returned by
        // getLocalView.
        assertTrue(TrackState.draws(call.localStream.videoTracks.get(0), call.getLocalView()));
        bobs.renderRemoteView(false);
        assertTrue(TrackState.draws(bobs.remoteStream.videoTracks.get(0), bobs.getRemoteView()));

        final Boolean[] front = new Boolean[1];
        call.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                front[0] = isFrontCamera;
            }
        });
        Result.waitUntil(() -> front[0] != null);
        assertFalse(front[0]);

        call.enableVideo(false);
        Result.waitUntil(() -> !TrackState.enabled(call.mediaSession.videoTrack));
        Result<Void> held = new Result<>();
        call.hold(held);
        assertEquals("Only can hold a voice call.", held.error().getMessage());

        call.hangup();
        bobCall.await("state:ENDED");
        // After hang-up the audio must return to normal mode with the speaker off.
        Result.waitUntil(() -> audio.getMode() == AudioManager.MODE_NORMAL && !audio.isSpeakerphoneOn());
    }

    @Test
    public void aCallFromAPhoneIsTransferred() throws Exception {
        ConnectionEvents carolEvents = new ConnectionEvents();
        MilatroClient carol = ChatServerRule.connect("carol", new Changes(), carolEvents);
        // The server starts a call from a phone number to bob. Its id is not known here, so
        // firstCallOf takes the first call that bob's map receives.
        server.callFromPhone("+84900000001", "bob");
        MilatroCall bobs = bobEvents.calls.get(firstCallOf(bobEvents));
        bobs.setCallListener(bobCall);
        assertTrue(bobs.isPhoneToAppCall());
        // the phone's offer waits on bob's client until he answers
        Result.waitUntil(() -> bob.sdpMessages.containsKey(bobs.getCallId() + bobs.callKeySuffix));
        // There is no RINGING wait here, since alice takes no part in this call.
        bobs.initAnswer(context, bob);
        bobs.answer();
        bobCall.await("state:ANSWERED");
        bobCall.await("media:CONNECTED");

        Result<Void> transferred = new Result<>();
        // Once answered, the transfer ends bob's side, and carol's client gets the call with the
        // phone number as its caller.
        bobs.transferToUserId("carol", transferred);
        transferred.get();
        bobCall.await("state:ENDED");
        carolEvents.await("call:" + bobs.getCallId());
        assertEquals("+84900000001", carolEvents.calls.get(bobs.getCallId()).getFrom());

        Result<Void> again = new Result<>();
        // The call has ended on bob's side, so a second transfer is refused.
        bobs.transferToUserId("carol", again);
        assertEquals("Call not answered.", again.error().getMessage());
        carol.disconnect();
    }

    static String firstCallOf(ConnectionEvents events) throws Exception {
        // The map is polled because the call id is unknown, so its "call:<id>" word cannot be
        // awaited by name.
        Result.waitUntil(() -> !events.calls.isEmpty());
        return events.calls.keySet().iterator().next();
    }

    @Test
    public void theOtherDeviceLearnsWhoAnswered() throws Exception {
        ConnectionEvents tabletEvents = new ConnectionEvents();
        MilatroClient tablet = ChatServerRule.connect("bob", new Changes(), tabletEvents);
        CallEvents onTablet = new CallEvents();
        MilatroCall call = dial("bob", false);
        // The tablet also prepares to answer, so both of bob's clients hold media when his other
        // client answers.
        incoming(tabletEvents, call, onTablet).initAnswer(context, tablet);
        onTablet.await("local");
        MilatroCall bobs = answer(call);
        // The tablet hears that the call was answered on another of bob's clients.
        onTablet.await("other:ANSWERED");
        call.hangup();
        // both sides share the static media of this one process: bob's is let go before the next call
        Result.waitUntil(() -> bobs.mediaSession == null);

        CallEvents onPhone = new CallEvents();
        MilatroCall second = dial("bob", false);
        // This time bob's first client only rings while the tablet rejects, so that client hears
        // BUSY from the other device and alice's call turns BUSY.
        incoming(bobEvents, second, onPhone);
        incoming(tabletEvents, second, new CallEvents()).reject();
        onPhone.await("other:BUSY");
        aliceCall.await("state:BUSY");
        // the tablet's media counted too: with every call over, the shared media is let go
        Result.waitUntil(() -> WebRtcSession.peerConnectionFactory == null);
        tablet.disconnect();
    }

    @Test
    public void errorsTheServerReportsReachTheCall() throws Exception {
        MilatroCall call = dial("bob", false);
        MilatroCall bobs = incoming(bobEvents, call, bobCall);
        // Alice hangs up before bob rejects, so his reject names a call the server no longer has
        // and comes back as error -1.
        call.hangup();
        bobCall.await("state:ENDED");
        bobs.reject();
        bobCall.await("error:-1:This call does not exist on Milatro server.");
    }
}
