/* Stand-in for the anti-addiction UI kit's AntiToastManager: one loading dialog at a time, and plain toasts. */
package com.tapsdk.antiaddictionui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.tapsdk.antiaddictionui.utils.ActivityUtils;

public class AntiToastManager {
    private static final AntiToastManager INSTANCE = new AntiToastManager();
    private ProgressDialog loading;

    public static AntiToastManager instance() {
        return INSTANCE;
    }

    public void showLoading(Activity activity) {
        dismissLoading();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        loading = new ProgressDialog(activity);
        loading.setMessage("加载中...");
        loading.setCancelable(false);
        loading.show();
    }

    public void dismissLoading() {
        if (loading != null) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            loading = null;
        }
    }

    /** duration: 0 short, any other value long, as Toast takes it. */
    public void show(Activity activity, String text, int duration) {
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        Toast.makeText(activity, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }
}
