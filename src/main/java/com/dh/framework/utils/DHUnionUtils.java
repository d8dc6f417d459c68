package com.dh.framework.utils;

import com.dh.logsdk.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds a channel's platform implementation by name: the plug-in class
 * com.dh.platform.channel.NAME.DHPlatform2NAME, created once per name. Null when there is none.
 */
public final class DHUnionUtils {
    private static final Map<String, Object> UNIONS = new HashMap<String, Object>();

    private DHUnionUtils() {
    }

    public static synchronized Object getPlatformUnionImpl(String name) {
        if (name == null) {
            return null;
        }
        if (UNIONS.containsKey(name)) {
            return UNIONS.get(name);
        }
        Object union = null;
        String className = "com.dh.platform.channel." + name + ".DHPlatform2" + name;
        try {
            union = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Log.d("no platform union for " + name);
        } catch (Throwable e) {
            // Also a plug-in whose static init fails (e.g. a native library that cannot load).
            Log.e("platform union " + className + " cannot be created: " + e);
        }
        UNIONS.put(name, union);
        return union;
    }
}
