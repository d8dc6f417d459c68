/* Stand-in for the anti-addiction UI kit's ToastUtils: a toast on the UI thread of a live activity, and an error's text. */
package com.tapsdk.antiaddictionui.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
    public static void safeToast(final Activity activity, final String text) {
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String fetchErrorMessage(Throwable throwable, String defaultMessage) {
        return throwable == null || TextUtils.isEmpty(throwable.getMessage()) ? defaultMessage : throwable.getMessage();
    }
}
