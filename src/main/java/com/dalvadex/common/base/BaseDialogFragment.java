/*
 * Shows a dialog fragment on a host activity that is kept only through a weak reference, and sizes
 * its window to a fixed centred box each time it starts. showDialog records the activity, drops
 * any fragment already registered under the same tag and adds this one. onStart then applies a
 * cancel that was requested while nothing was showing, and sets the window size. onDismiss clears
 * the reference and the pending flag so the same instance can be shown again.
 */
package com.dalvadex.common.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.ScreenUtil;

import java.lang.ref.WeakReference;

public class BaseDialogFragment extends DialogFragment {
    public final String TAG = getClass().getSimpleName();

    /**
     * Set by dismissDialog or cancelDialog when no dialog is showing yet, consumed in onStart and
     * reset in onDismiss, so an early dismiss turns into a cancel once the dialog appears.
     */
    private boolean cancelPending = false; // 调用show之前先调用cancel
    /**
     * Weak, so getShowActivity returns null once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    public Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "----> onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps cancelPending and activityRef across configuration changes.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has already shown the dialog, so cancelDialog now reaches dialog.cancel()
        // instead of setting the flag again.
        if (cancelPending) {
            cancelDialog();
        }
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        DHFramework.getInstance().getConf(mActivity).DATA.getBoolean("isLandScape", true);
        Log.d("h:930|w:990");
        // Needs mActivity from onAttach; the fixed 930 by 990 sizes are converted per device by
        // ScreenUtil.px2abpx.
        int height = ScreenUtil.px2abpx(mActivity, 930.0F);
        int width = ScreenUtil.px2abpx(mActivity, 990.0F);
        Log.d("h:" + height + "|" + "w:" + width);
        attributes.width = width;
        attributes.height = height;
        window.setAttributes(attributes);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            Log.v("dismissDialog");
            dismissAllowingStateLoss();
        } else {
            cancelPending = true;
        }
    }

    public void cancelDialog() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            Log.v("cancelDialog");
            dialog.cancel();
        } else {
            cancelPending = true;
        }
    }

    public Activity getShowActivity() {
        Activity host = activityRef == null ? null : activityRef.get();
        Log.v("host: " + (host == null ? null : host.getLocalClassName()));
        return host;
    }

    /**
     * With a null or collected activity nothing is added and only a log line is written.
     * commitAllowingStateLoss lets this run after the activity has saved its state without
     * throwing.
     */
    public void showDialog(Activity activity, String tag) {
        activityRef = new WeakReference<>(activity);
        Activity host = getShowActivity();
        if (host != null) {
            FragmentManager fm = host.getFragmentManager();
            Fragment prev = fm.findFragmentByTag(tag);
            FragmentTransaction ft = fm.beginTransaction();
            if (prev != null) {
                Log.d("aleady add:" + prev + " remove");
                ft.remove(prev);
            }
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } else {
            Log.v("not attach to Activity");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.v("onDismiss");
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = null;
        cancelPending = false;
    }
}
