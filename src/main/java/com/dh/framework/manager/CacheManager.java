package com.dh.framework.manager;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory key/value store shared by the SDK: the loaded config (switches and server URLs), the
 * application meta-data as text, and values written while the SDK runs.
 */
public final class CacheManager {
    private static final ConcurrentHashMap<String, String> VALUES = new ConcurrentHashMap<String, String>();

    private CacheManager() {
    }

    /**
     * Returns "" for a missing key, never null.
     */
    public static String getString(String key) {
        if (key == null) {
            return "";
        }
        String value = VALUES.get(key);
        return value == null ? "" : value;
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    /**
     * Work that runs at framework init, registered through InitManager.registerObserver.
     */
    public interface Observer {
        void init(Context context);

        /**
         * Observers run in ascending order of this value.
         */
        int initType();
    }
}
