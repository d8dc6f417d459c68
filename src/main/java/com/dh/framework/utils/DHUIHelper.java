package com.dh.framework.utils;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;

/**
 * UI helpers. Toasts may be asked for from any thread; they are shown on the main thread.
 */
public final class DHUIHelper {
    private static final String CONNECTION_FAILED = "网络连接失败，请检查网络后重试";

    private DHUIHelper() {
    }

    public static void ShowToast(final Context context, final String msg) {
        if (context == null) {
            Log.e("ShowToast without context: " + msg);
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            DHFramework.MAINLOOP_HANDLER.post(show);
        }
    }

    /**
     * Tells the player that the server could not be reached; msg (the transport error) is logged.
     */
    public static void showConnectionFailed(Context context, String msg) {
        Log.e("connection failed: " + msg);
        ShowToast(context, CONNECTION_FAILED);
    }

    /**
     * Finds a view under root by the name of its id resource.
     */
    public static View findViewById(View root, String idName, Context context) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }
}
