package com.dh.framework.callback;

import android.app.Activity;
import android.content.Context;

import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;

/**
 * Callback of one DHHttpUtils request. onStart, onSuccess and onFailure run on the main thread.
 * When asked for in the constructor, a loading dialog is shown from onStart until onSuccess or
 * onFailure; overrides call super so that it is dismissed.
 */
public class DHHttpCallBack<T> {
    private final Context mCallbackContext;
    private final boolean mShowLoading;
    private final boolean mToastOnFailure;
    private final String mLoadingMsgName;
    private LoadingDialog mLoading;

    /**
     * No dialog.
     */
    public DHHttpCallBack() {
        this(null, false, false, null);
    }

    /**
     * Shows a loading dialog while the request runs.
     */
    public DHHttpCallBack(Context context) {
        this(context, true, false, null);
    }

    public DHHttpCallBack(Context context, boolean isShowDialog) {
        this(context, isShowDialog, false, null);
    }

    /**
     * toastOnFailure: onFailure also tells the player that the connection failed.
     */
    public DHHttpCallBack(Context context, boolean isShowDialog, boolean toastOnFailure) {
        this(context, isShowDialog, toastOnFailure, null);
    }

    /**
     * Shows a loading dialog and toasts the string resource named loadingMsgName when it opens.
     */
    public DHHttpCallBack(Context context, String loadingMsgName) {
        this(context, true, false, loadingMsgName);
    }

    private DHHttpCallBack(Context context, boolean isShowDialog, boolean toastOnFailure, String loadingMsgName) {
        this.mCallbackContext = context;
        this.mShowLoading = isShowDialog;
        this.mToastOnFailure = toastOnFailure;
        this.mLoadingMsgName = loadingMsgName;
    }

    /**
     * The request has begun. Opens the loading dialog if asked for; a second call while it is
     * open does nothing.
     */
    public void onStart() {
        if (!mShowLoading || mLoading != null || !(mCallbackContext instanceof Activity)
                || ((Activity) mCallbackContext).isFinishing()) {
            return;
        }
        mLoading = new LoadingDialog(mCallbackContext);
        mLoading.showDialog();
        if (mLoadingMsgName != null) {
            int id = mCallbackContext.getResources().getIdentifier(mLoadingMsgName, "string",
                    mCallbackContext.getPackageName());
            if (id != 0) {
                DHUIHelper.ShowToast(mCallbackContext, mCallbackContext.getString(id));
            }
        }
    }

    /**
     * t is the response body.
     */
    public void onSuccess(T t) {
        closeLoading();
    }

    /**
     * errorNo is the HTTP status of a refused request, or -1 when the server was not reached.
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
        Log.e("http failure " + errorNo + ": " + strMsg);
        closeLoading();
        if (mToastOnFailure && mCallbackContext != null) {
            DHUIHelper.showConnectionFailed(mCallbackContext, strMsg);
        }
    }

    private void closeLoading() {
        if (mLoading != null) {
            mLoading.dismissDialog();
            mLoading = null;
        }
    }
}
