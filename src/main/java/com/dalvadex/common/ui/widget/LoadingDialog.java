/*
 * A modal loading dialog that can be driven from any thread. Construction, show and dismiss each
 * hop to the main thread: through runOnUiThread when the context is an Activity, and otherwise
 * through DHFramework.MAINLOOP_HANDLER. The context is held weakly; once it is collected,
 * showDialog and dismissDialog do nothing. The AlertDialog and its inflated layout are built once
 * and reused. The layout is applied only after show, and the window is then sized to 80 by 80 dp.
 */
package com.dalvadex.common.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.dh.framework.DHFramework;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.logsdk.log.Log;

import java.lang.ref.WeakReference;

public class LoadingDialog {

    private ProgressBar progressBar;
    private View dialogView;
    private AlertDialog alertDialog = null;
    private WeakReference<Context> contextRef;

    public LoadingDialog(Context context) {
        this.contextRef = new WeakReference<>(context);
        // Read back at once, so ctx is the constructor's argument. A null context goes to the
        // handler branch, where createDialog builds nothing.
        final Context ctx = this.contextRef.get();
        if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createDialog(ctx);
                }
            });
        } else {
            DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    createDialog(ctx);
                }
            });
        }
    }

    public Context getContext() {
        return this.contextRef.get();
    }

    /**
     * Leaves both fields null when the context is gone, and show and dismiss then have no dialog
     * to act on.
     */
    private void createDialog(Context context) {
        if (context != null) {
            dialogView = LayoutInflater.from(context)
                    .inflate(ResourceLookup.getLayout("dalvadex_dialog_loading", context), null);
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCanceledOnTouchOutside(false); // 外部点击无效
            // Together with the line above, neither outside taps nor the back key close it, so
            // only dismissDialog ends it.
            alertDialog.setCancelable(false);
        }
    }

    public void showDialog() {
        final Context context = contextRef.get();
        if (context != null) {
            if (context instanceof Activity) {
                Log.i("runOnUiThreadShow");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogInternal();
                    }
                });
            } else {
                Log.i("handlerShow");
                DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialogInternal();
                    }
                });
            }
        }
    }

    private void showDialogInternal() {
        if (alertDialog != null) {
            alertDialog.show();
            // Called after show, so the loading layout replaces the dialog's content on every
            // show.
            alertDialog.setContentView(dialogView);
            WindowManager.LayoutParams layoutParams = alertDialog
                    .getWindow().getAttributes();
            layoutParams.width = dip2px(contextRef.get(), 80.0f); // 宽高可设置具体大小
            layoutParams.height = dip2px(contextRef.get(), 80.0f);
            alertDialog.getWindow().setAttributes(layoutParams);
        }
    }

    public void dismissDialog() {
        final Context context = contextRef.get();
        if (context != null) {
            if (context instanceof Activity) {
                Log.i("runOnUiThreadDismiss");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogInternal();
                    }
                });
            } else {
                Log.i("handlerDismiss");
                DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogInternal();
                    }
                });
            }
        }
    }

    private void dismissDialogInternal() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 80 dp at density 2.75 gives 80 * 2.75 + 0.5 =
     * 220.5, which the cast cuts to 220.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
