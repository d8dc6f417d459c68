/*
 * Process-wide singleton that writes each analytics event as one info line under DHLogger's tag,
 * with all six fields concatenated; the context argument is not read.
 */
package com.dh.log;

import android.content.Context;

/**
 * Analytics events. They are written to the Android log.
 */
public final class DHLogAgent {
    private static final DHLogAgent INSTANCE = new DHLogAgent();

    private DHLogAgent() {
    }

    public static DHLogAgent getInstance() {
        return INSTANCE;
    }

    public void onEvent(Context context, String eventId, String label, String data, String userId,
                        String areaId, String roleId) {
        // A null field prints as the text null.
        android.util.Log.i(DHLogger.TAG, "agent event=" + eventId + " label=" + label + " data=" + data
                + " userId=" + userId + " areaId=" + areaId + " roleId=" + roleId);
    }
}
