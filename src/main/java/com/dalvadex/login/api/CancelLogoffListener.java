/*
 * Sends a cancel-logoff request for the account in a stored login result once its MessageListener
 * reports success, and completes the login only if the server accepts it. The constructor captures
 * the raw login JSON, the host activity, the login callback and the confirmation prompt. onSuccess reads
 * the account id and token from that JSON and posts them. Result code 10000 saves the session and
 * hands over to IndulgeChecker; any other code, a body that is not JSON, a failed request, or onFail,
 * ends in LoginListener.onLoginFail.
 */
package com.dalvadex.login.api;

import android.app.Activity;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.LoginReturn;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.dialog.AlertDialog;
import com.dalvadex.sdk.DALVADEXPlatform;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class CancelLogoffListener implements MessageListener {

    private final String loginResult;
    private final Activity hostActivity;
    private final LoginListener loginCallback;
    private LoginApi loginSession;
    /**
     * Dismissed as soon as the cancel-logoff call returns a body, before that body is parsed, or
     * when the call fails.
     */
    private final AlertDialog promptDialog;

    CancelLogoffListener(LoginApi loginApi, String loginResult, Activity ctx, LoginListener cb, AlertDialog promptDialog) {
        loginSession = loginApi;
        this.loginResult = loginResult;
        hostActivity = ctx;
        loginCallback = cb;
        this.promptDialog = promptDialog;
    }

    @Override
    public final void onSuccess(int code, String msg) {
        LoginReturn loginReturn = DHJsonUtils.fromJson(loginResult, LoginReturn.class);
        Activity activity = hostActivity;
        String accountId = loginReturn.getAccountid();
        String token = loginReturn.getToken();
        // The HTTP callback is bound to the platform's current activity, while saving and toasts
        // use hostActivity.
        DHHttpCallBack<String> callBack = new DHHttpCallBack<String>(DALVADEXPlatform.getInstance().getActivity()) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                promptDialog.dismissDialog();
                try {
                    JSONObject json = new JSONObject(t);
                    final int code = json.optInt("resultCode");
                    String msg = json.optString("resultInfo");
                    if(code == 10000) {
                        // The session is saved first, then IndulgeChecker receives the formatted
                        // user info together with the same LoginListener to report through.
                        LoginApi.getInstance().saveLoginResult(hostActivity, loginResult);
                        LoginApi.saveUser(hostActivity, loginReturn);
                        IndulgeChecker.getInstance().checkLogin(LoginApi.getInstance().formatUserInfo(loginResult), loginCallback);
                    } else {
                        Log.d("code:" + code + "|msg:" + msg);
                        DHUIHelper.ShowToast(hostActivity, msg);
                        loginCallback.onLoginFail(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginCallback.onLoginFail("登录返回数据异常");
                }
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                super.onFailure(error, errorNo, strMsg);
                promptDialog.dismissDialog();
                loginCallback.onLoginFail("网络异常");
            }
        };
        String url = UrlConfig.getLoginUrl(activity) + "/Native/AjaxQuickLoginSDK.ashx";
        ConcurrentHashMap params = new ConcurrentHashMap();
        params.put("action", "cancellogoff");
        params.put("appid", LoginApi.getAppId(activity));
        params.put("accountid", accountId);
        params.put("token", token);
        DHHttpUtils.post(activity, url, params, callBack);
    }

    @Override
    public final void onFail(String value) {
        // Declining the prompt is reported as a login failure with a fixed message.
        loginCallback.onLoginFail("取消登录");
    }

}
