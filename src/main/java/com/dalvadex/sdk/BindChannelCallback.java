/*
 * HTTP callback for the bound-channel query: it reads resultCode, resultInfo and datum from the
 * JSON reply and turns them into LinkListener calls or a toast.
 */
package com.dalvadex.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHUIHelper;
import com.dalvadex.login.common.listener.LinkListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the bound-channel query. Success codes, empty or unreadable responses and network
 * failures reach the listener.
 */
class BindChannelCallback extends DHHttpCallBack<String> {
    private final LinkListener listener;
    private DALVADEXPlatform platform;
    private final Activity activity;

    /**
     * The context goes to the base HTTP callback; the activity is kept only as the target of the
     * 20001 toast.
     */
    BindChannelCallback(DALVADEXPlatform platform, Context context, LinkListener listener, Activity activity) {
        super(context);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onFailure(Throwable throwable, int errorNo, String strMsg) {
        super.onFailure(throwable, errorNo, strMsg);
        // Every transport failure reports the same fixed message, whatever errorNo or strMsg hold.
        listener.onFail("网络异常");
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject result = new JSONObject(response);
                // optInt yields 0 when resultCode is missing or not numeric, so such a reply takes
                // the path that fires no callback.
                int resultCode = result.optInt("resultCode");
                String resultInfo = result.optString("resultInfo");
                // 10000 forwards datum to the listener. 20001 only shows the server's resultInfo
                // as a toast. Other codes fire no listener callback.
                if (resultCode == 10000) {
                    listener.onSuccess(result.optString("datum"));

                } else if (resultCode == 20001) {
                    DHUIHelper.ShowToast(activity, resultInfo);
                }
            } catch (JSONException e) {
                // Malformed JSON reports the same message as an empty body.
                e.printStackTrace();
                listener.onFail("接口异常");
            }

        } else {
            listener.onFail("接口异常");
        }
    }
}
