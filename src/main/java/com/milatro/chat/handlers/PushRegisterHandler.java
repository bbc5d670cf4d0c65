/*
 * Handles the server's reply to a push-token registration on client.executor. An r of 0 or 2
 * counts as success, and the StatusListener under requestId is told the outcome. If
 * PreferenceStore then holds a saved entry under "push_register_" plus the app's package name,
 * that entry's token is saved with the state "registered" or "fail".
 */
package com.milatro.chat.handlers;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.PreferenceStore;
import com.milatro.common.CommonState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegisterHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    boolean success = false;
                    String message = null;
                    Context context = client.context;
                    // The key includes the package name, so each app package keeps its own
                    // registration record.
                    String key = "push_register_" + context.getPackageName();
                    String state;
                    if (r == 0 || r == 2) {
                        state = "registered";
                        success = true;
                    } else {
                        message = "Fail to register push token. Package name is not configured.";
                        state = "fail";
                    }

                    StatusListener listener = CommonState.statusListeners.get(requestId);
                    if (listener != null) {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, message));
                        }
                    }

                    String json_string = PreferenceStore.getInstance(context).getString(key);
                    // With no saved entry the listener has still been told, but no token status is
                    // written.
                    if (json_string == null) {
                        return;
                    }

                    // The stored value must be a JSON object with a token field; otherwise the
                    // JSONException ends the work after the listener was already notified.
                    JSONObject json = new JSONObject(json_string);
                    String token = json.getString("token");
                    PreferenceStore.getInstance(context).saveTokenStatus(key, token, state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
