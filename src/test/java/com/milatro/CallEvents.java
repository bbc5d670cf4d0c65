/*
 * Turns each call listener callback into a short word, such as "state:ANSWERED", "media:CONNECTED"
 * or "other:BUSY", that a test can await. The call argument is not recorded, so one instance can
 * serve several calls and their words mix in one list.
 */
package com.milatro;

import com.milatro.call.MilatroCall;

import org.json.JSONObject;

/**
 * Records a call's events as short words, for tests to wait on.
 */
public class CallEvents extends Events implements MilatroCall.MilatroCallListener {
    @Override
    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
        add("state:" + state);
    }

    @Override
    public void onError(MilatroCall call, int code, String message) {
        add("error:" + code + ":" + message);
    }

    @Override
    public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String reason) {
        add("other:" + state);
    }

    @Override
    public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
        add("media:" + state);
    }

    @Override
    public void onLocalStream(MilatroCall call) {
        add("local");
    }

    @Override
    public void onRemoteStream(MilatroCall call) {
        add("remote");
    }

    @Override
    public void onCallInfo(MilatroCall call, JSONObject info) {
        // The word holds the JSON's toString text, so a test must await the exact compact form,
        // e.g. info:{"note":"hi"}.
        add("info:" + info);
    }
}
