package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of one log event: an optional "log" message plus "key": "value" data.
 */
public final class DHLogJson {
    private final JSONObject json = new JSONObject();

    private DHLogJson() {
    }

    public static DHLogJson Json() {
        return new DHLogJson();
    }

    public DHLogJson log(String msg) {
        return data("log", msg);
    }

    public DHLogJson data(String key, String value) {
        try {
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            android.util.Log.e("DHLog", "DHLogJson: " + e);
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
