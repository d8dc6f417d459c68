/* Stand-in for the Shanyan one-tap login SDK's SdkLogger: joins its arguments with spaces into one log line. */
package com.chuanglan.shanyan_sdk.utils;

import android.util.Log;

public class SdkLogger {
    public static void debug(String tag, Object... args) {
        Log.d(tag, join(args));
    }

    public static void error(String tag, Object... args) {
        Log.e(tag, join(args));
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object a : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(a);
        }
        return sb.toString();
    }
}
