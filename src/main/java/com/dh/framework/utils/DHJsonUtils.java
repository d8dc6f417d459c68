/*
 * Wraps one shared Gson instance. fromJson turns blank text and any Gson runtime failure into a
 * logged null, while toJson passes straight through to Gson.
 */
package com.dh.framework.utils;

import com.dh.logsdk.log.Log;
import com.google.gson.Gson;

/**
 * Gson conversions. fromJson gives null for null, empty or malformed text.
 */
public final class DHJsonUtils {
    private static final Gson GSON = new Gson();

    private DHJsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Whitespace-only text also counts as blank, so "  " returns null without reaching Gson.
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.e("DHJsonUtils fromJson failed: " + e);
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
