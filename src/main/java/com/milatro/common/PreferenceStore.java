/*
 * Wraps one SharedPreferences file behind static methods that share a single editor. getInstance
 * must run first with a Context, because it is the only place preferences and editor are set;
 * calling any other method before it fails on null. Every write commits at once. Besides plain
 * strings, it stores a token with its status as a JSON object, and a JSON array of pending push
 * unregistrations.
 */
package com.milatro.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceStore {

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private static PreferenceStore instance;
    private static Object lock = new Object();

    public static PreferenceStore getInstance(Context context) {
        // The lock keeps two first callers from both creating the instance and editor.
        synchronized (lock) {
            if (instance == null) {
                instance = new PreferenceStore();
                preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                editor = preferences.edit();
            }
            return instance;
        }
    }

    public static String getString(String key) {
        // Returns null when the key has no stored value.
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    public static void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public static void saveTokenStatus(String key, String token, String status) {
        String value = null;
        JSONObject object = new JSONObject();
        try {
            object.put("token", token);
            object.put("status", status);
            // The value is the JSON text holding token and status; if building it fails, value
            // stays null.
            value = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Appends one entry to the JSON array under push_unregister, starting a new array when none is
     * stored. fromUserId is stored as user_name and toUserId as user_id.
     */
    public static void addPushUnregister(String fromUserId, String deviceToken, String toUserId, int projectId) {
        JSONArray array = null;
        String pushUnregisterKey = "push_unregister";
        String oldMessage = preferences.getString(pushUnregisterKey, null);
        if (oldMessage != null) {
            try {
                // If the stored text is not a valid array, array stays null and nothing is
                // written, so the old value remains.
                array = new JSONArray(oldMessage);
                JSONObject object = new JSONObject();
                object.put("token", deviceToken);
                object.put("user_id", toUserId);
                object.put("project_id", projectId);
                object.put("user_name", fromUserId);
                // If a put fails after the array is parsed, the old array is written back without
                // the new entry.
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            array = new JSONArray();
            JSONObject object = new JSONObject();
            try {
                object.put("token", deviceToken);
                object.put("user_id", toUserId);
                object.put("project_id", projectId);
                object.put("user_name", fromUserId);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (array != null) {
            editor.putString(pushUnregisterKey, array.toString());
            editor.commit();
        }

    }
}
