/* Stand-in for the anti-addiction kit's AntiAddictionLogger: debug lines to android.util.Log. */
package com.tapsdk.antiaddiction.utils;

import android.util.Log;

public class AntiAddictionLogger {
    public static void d(String msg) {
        Log.d("AntiAddiction", msg);
    }
}
