/*
 * Handles the guest sign-in reply. Transport failures and unparsable JSON report a fixed message
 * to the game's listener; otherwise the raw reply goes to LoginApi.handleLoginResult. resultCode
 * 11007 first sets loginRequired and reruns doLogin, which then opens the login UI if login is
 * open, and the reply is still handed on afterwards.
 */
package com.dalvadex.sdk;

import android.content.Context;

import com.dh.framework.callback.DHHttpCallBack;
import com.dalvadex.login.api.LoginApi;

import org.json.JSONException;
import org.json.JSONObject;

class GuestLoginCallback extends DHHttpCallBack<String> {
    /**
     * Read at callback time for mActivity and loginListener, so the values current then are the
     * ones used.
     */
    private DALVADEXPlatform platform;

    GuestLoginCallback(DALVADEXPlatform platform, Context context) {
        super(context);
        this.platform = platform;
    }

    @Override
    public void onFailure(Throwable throwable, int errorNo, String strMsg) {
        super.onFailure(throwable, errorNo, strMsg);
        platform.loginListener.onLoginFail("网络异常");
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            //强制账号登录逻辑
            int resultCode = jsonObject.optInt("resultCode");
            if (resultCode == 11007) {
                DALVADEXPlatform.loginRequired = true;
                platform.doLogin(platform.mActivity);
            }
            LoginApi.getInstance().handleLoginResult(platform.mActivity, response, platform.loginListener);
        } catch (JSONException e) {
            e.printStackTrace();
            platform.loginListener.onLoginFail("登录返回数据异常");
        }

    }
}
