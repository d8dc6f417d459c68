/* Stand-in for the anti-addiction UI kit's ActivityUtils: whether an activity can no longer show anything. */
package com.tapsdk.antiaddictionui.utils;

import android.app.Activity;

public class ActivityUtils {
    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
