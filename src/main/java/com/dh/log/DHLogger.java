package com.dh.log;

/**
 * Event log. An event is a key such as "530002::SDK_CLIENT_PAY_ORDER_SUCC", a type ("101", "401")
 * and the JSON text built with DHLogJson. Events are written to the Android log.
 */
public final class DHLogger {
    static final String TAG = "DHLog";

    private DHLogger() {
    }

    public static void log(String event, String type, String json) {
        android.util.Log.i(TAG, format(event, type, json));
    }

    public static void d(String event, String type, String json) {
        android.util.Log.d(TAG, format(event, type, json));
    }

    public static void e(String event, String type, String json) {
        android.util.Log.e(TAG, format(event, type, json));
    }

    private static String format(String event, String type, String json) {
        return "event=" + event + " type=" + type + " data=" + json;
    }
}
