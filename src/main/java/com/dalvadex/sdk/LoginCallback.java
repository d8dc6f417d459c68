/*
 * Handles the token-validation reply started by loginWithResult and passes it to
 * LoginApi.handleLoginResult with the game's listener; transport failures report a fixed message
 * instead.
 */
package com.dalvadex.sdk;

import android.content.Context;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.platform.entities.LoginReturn;
import com.dalvadex.login.api.LoginApi;

import org.json.JSONException;
import org.json.JSONObject;

class LoginCallback extends DHHttpCallBack<String> {
    private final LoginReturn loginReturn;
    private DALVADEXPlatform platform;

    LoginCallback(DALVADEXPlatform platform, Context context, boolean isBlock, LoginReturn loginReturn) {
        // isBlock is forwarded unchanged; loginWithResult passes true for list-login validation
        // and false for cached auto-login.
        super(context, isBlock);
        this.platform = platform;
        this.loginReturn = loginReturn;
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
            int resultCode = jsonObject.optInt("resultCode");
            // For 11006 the reply's datum is replaced by the cached account id, e.g. a reply with
            // resultCode 11006 is passed on with datum set to loginReturn.getAccountid().
            if (resultCode == 11006) {
                jsonObject.remove("datum");
                jsonObject.put("datum", loginReturn.getAccountid());
                response = jsonObject.toString();
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the unmodified reply is still passed on below.
            e.printStackTrace();
        }

        LoginApi.getInstance().handleLoginResult(platform.mActivity, response, platform.loginListener);
    }
}
