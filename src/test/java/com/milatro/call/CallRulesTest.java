/*
 * Checks call rules without a server connection. CALL_STATE_FROM_SERVER packets are handed
 * straight to the registered PacketHandler, and the test reads the listener words and call status
 * that result. The static audio focus listener is also driven against Robolectric's AudioManager
 * shadow.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.CallEvents;
import com.milatro.MilatroClient;
import com.milatro.MilatroTestRunner;
import com.milatro.Result;
import com.milatro.chat.handlers.PacketHandler;
import com.milatro.common.CallAudioManager;
import com.milatro.common.CommonState;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules calls rest on: which signaling state each server code gives, and the audio routing
 * that focus changes restore.
 */
@RunWith(MilatroTestRunner.class)
public class CallRulesTest {

    @Test
    public void serverCodesGiveSignalingStates() throws Exception {
        // the sessions made here are never started, so the count of started sessions is kept
        int sessions = CommonState.mediaSessionCount;
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // Each pair is a server code and the state word it must give; e.g. 183 and 180 both give
        // RINGING, and 302 stays CALLING.
        Object[][] cases = {{100, "CALLING"}, {183, "RINGING"}, {180, "RINGING"}, {200, "ANSWERED"},
                {486, "BUSY"}, {603, "BUSY"}, {480, "ENDED"}, {302, "CALLING"}};
        for (Object[] c : cases) {
            MilatroCall call = new MilatroCall(client, "call-" + c[0], "alice", "bob");
            CallEvents events = new CallEvents();
            call.callListener = events;
            // Gives the call a media session without starting it, which is why the session count
            // is restored at the end.
            call.mediaSession = new WebRtcSession(call, new LinkedList<IceServer>(), null);
            Packet packet = new Packet(MessageType.CALL_STATE_FROM_SERVER);
            packet.putValue("callId", call.getCallId());
            packet.putValue("code", c[0]);
            // The handler is looked up by the packet's service field, the code of
            // CALL_STATE_FROM_SERVER, and runs on the test thread.
            PacketHandler.handlers.get(packet.service).handle(client, packet);
            events.await("state:" + c[1]);
            // Codes of 400 and up, e.g. 486 or 480, end with status 487 once the call is hung up;
            // lower codes leave the status equal to the code, e.g. 183.
            if ((Integer) c[0] >= 400) {
                // a refused or failed call is hung up
                Result.waitUntil(() -> call.getCallStatus() == 487);
            } else {
                assertEquals(c[0], call.getCallStatus());
            }
        }
        // Puts the counter back, so later tests see the value they started with.
        CommonState.mediaSessionCount = sessions;
    }

    @Test
    public void regainedFocusRestoresTheCallsDevice() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MilatroCall.audioManager = CallAudioManager.create(context, true);
        MilatroCall.audioManager.start(new CallAudioManager.AudioManagerEvents() {
        }, MilatroCall.audioFocusListener);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The speaker is switched off by hand before the loss, so the speaker being on after
        // AUDIOFOCUS_GAIN shows the listener restored it.
        audio.setSpeakerphoneOn(false);
        MilatroCall.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(audio.isSpeakerphoneOn());
        MilatroCall.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audio.isSpeakerphoneOn());

        // Stopping the manager returns the mode to normal with the speaker off.
        MilatroCall.audioManager.stop();
        MilatroCall.audioManager = null;
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
