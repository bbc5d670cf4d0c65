/*
 * Holds one service message: a short service code, the raw payload bytes with their length, and a
 * JSON object built from them or filled field by field. Incoming bytes arrive through setRawData,
 * which keeps dataLength in step, and parseJson then turns them into json for the get and opt
 * accessors to read. For outgoing data, putValue builds json directly. JSON errors are printed
 * rather than thrown, except in the get accessors that declare JSONException.
 */
package com.milatro.packet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service packet holding raw payload bytes and their parsed JSON form.
 */
public final class Packet {
    public static final byte[] header = "ST".getBytes();
    public int dataLength = 0;
    public short service = 0;
    public byte[] rawData = new byte[0];
    public JSONObject json = null;
    @SuppressWarnings("unused")
    private int reserved = 0;

    public Packet() {
    }

    public Packet(short service) {
        this.service = service;
    }

    public Packet(MessageType service) {
        this.service = service.code;
    }

    /**
     * Needs json to be set by parseJson or putValue first; a missing key yields null because the
     * JSONException is caught.
     */
    public final Object getValue(String key) {
        try {
            return json.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void putValue(String key, Object value) {
        // Creates the object on first use, so a packet made with only a service code can collect
        // fields.
        if (json == null) json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        // When json was never parsed, the raw bytes are shown, decoded with the platform charset.
        String data = (json == null) ? new String(rawData) : json.toString();
        // A code unknown to MessageType prints as its number with an UNKNOW_PACKET marker.
        if (MessageType.fromCode(service) != null) {
            return ("Service=" + MessageType.fromCode(service) + " | DATA=" + data);
        } else {
            return ("Service=" + service + " (UNKNOW_PACKET) | DATA=" + data);
        }
    }

    public final void setRawData(byte[] rawData) {
        this.rawData = rawData;
        // Keeps dataLength equal to the array size, so 12 bytes give 12; parseJson skips parsing
        // when this is 0.
        this.dataLength = rawData.length;
    }

    /**
     * Returns null, not defaultValue, when no json exists.
     */
    public final Integer optInt(String name, Integer defaultValue) {
        if (json != null) {
            return json.optInt(name, defaultValue);
        }
        return null;
    }

    public final String optString(String name, String defaultValue) {
        if (json != null) {
            return json.optString(name, defaultValue);
        }
        return null;
    }

    public final boolean optBoolean(String name) {
        if (json != null) {
            return json.optBoolean(name);
        }
        return false;
    }

    public final void parseJson() {
        // An empty payload leaves json as it was; a parse failure likewise keeps the earlier
        // value.
        if (dataLength > 0) {
            try {
                json = new JSONObject(new String(rawData, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                try {
                    json = new JSONObject(new String(rawData));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws for a missing or mistyped key, but returns null when there is no json at all.
     */
    public final String getString(String name) throws JSONException {
        if (json != null) {
            return json.getString(name);
        }
        return null;
    }

    public final Integer getInt(String name) throws JSONException {
        if (json != null) {
            return json.getInt(name);
        }
        return null;
    }

    public final boolean getBoolean(String name) throws JSONException {
        if (json != null) {
            return json.getBoolean(name);
        }
        return false;
    }

    public final long getLong(String name) throws JSONException {
        if (json != null) {
            return json.getLong(name);
        }
        return 0;
    }

}
