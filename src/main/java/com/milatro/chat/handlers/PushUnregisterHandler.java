/*
 * Handles the server's reply to a push-token unregistration on client.executor. An r of 0 counts
 * as success and removes this client's entry from the pending "push_unregister" list in
 * PreferenceStore, while r of 1 or 2 picks a specific error message. The StatusListener under
 * requestId is told only when the reply's projectId and userId match the client's current ones, so
 * a reply for another project or user reaches no listener.
 */
package com.milatro.chat.handlers;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.packet.Packet;
import com.milatro.common.CommonState;
import com.milatro.common.PreferenceStore;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUnregisterHandler extends PacketHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // Any r other than 0, 1 or 2 reports this empty message.
                    String message = "";
                    boolean success = false;
                    if (r == 0) {
                        success = true;
                        Context context = client.context;
                        String json_string = PreferenceStore.getInstance(context).getString("push_unregister");
                        if (json_string != null) {
                            try {
                                // The preference holds a JSON array of objects with a user_name
                                // field; a parse error here is caught by the inner catch, so the
                                // listener is still notified.
                                JSONArray array = new JSONArray(json_string);
                                JSONArray new_array = new JSONArray();
                                // drop the pending entry that belongs to the current package, project and user
                                String remove_name = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();
                                // Entries are walked from last to first, so new_array holds the
                                // kept entries in reverse order: for [a, b, c] with b removed, the
                                // saved list becomes [c, a].
                                for (int i = array.length() - 1; i >= 0; i--) {
                                    JSONObject json = array.getJSONObject(i);
                                    String user_name = json.getString("user_name");
                                    if (!(user_name != null && user_name.equals(remove_name))) {
                                        new_array.put(json);
                                    }
                                }

                                // An emptied list removes the preference key rather than storing
                                // an empty array.
                                if (new_array.length() > 0) {
                                    PreferenceStore.getInstance(context).putString("push_unregister", new_array.toString());
                                } else {
                                    PreferenceStore.getInstance(context).remove("push_unregister");
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } else if (r == 1) {
                        message = "Fail to unregister push token. Package name is not configured.";
                    } else if (r == 2) {
                        message = "Fail to unregister push token. Device token does not exist.";
                    }

                    // getInt and getString throw if projectId or userId is absent, so such a reply
                    // reaches no listener.
                    int projectId = packet.getInt("projectId");
                    String userId = packet.getString("userId");
                    if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                        StatusListener listener = CommonState.statusListeners.get(requestId);
                        if (listener != null) {
                            if (success) {
                                listener.onSuccess();
                            } else {
                                listener.onError(new MilatroError(r, message));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
