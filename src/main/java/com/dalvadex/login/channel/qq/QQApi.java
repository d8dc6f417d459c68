/*
 * Runs QQ sign-in for either a login or an account bind and hands the answer to
 * LoginApi.oauthLoginOrBind. login and link both go through start, which stores the activity and
 * the two listeners in fields. Exactly one listener is non-null, and a newer request replaces the
 * receivers of an earlier one. The Tencent instance is created lazily from qq_appId if init was
 * not called. The QQ answer only reaches uiListener when the host forwards its onActivityResult
 * here.
 */
package com.dalvadex.login.channel.qq;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.google.gson.JsonObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Singleton wrapper around the QQ sign-in. The QQ answer (openid, access_token) is carried to the
 * login server by LoginApi.oauthAccount, or bound to the saved login by oauthBindAccount.
 */
public class QQApi {
    private static final QQApi instance = new QQApi();
    /**
     * Sent to the login server as the channel value of the oauth request.
     */
    private static final int CHANNEL_QQ = 3004;

    private Tencent tencent;
    /**
     * Set only after createInstance with a configured id; while it is false, start tries init
     * again.
     */
    private boolean sdkInited;
    private Activity mActivity;
    private LoginListener loginListener;
    private LinkListener linkListener;

    private QQApi() {
    }

    public static QQApi getInstance() {
        return instance;
    }

    public boolean isInited() {
        return sdkInited;
    }

    /**
     * Reads qq_appId from the config; with no id nothing happens.
     */
    public void init(Activity activity) {
        Object appId = DHFramework.getInstance().getConf(activity).DATA.get("qq_appId");
        // String.valueOf accepts numeric ids, and an empty value counts as not configured.
        if (appId == null || TextUtils.isEmpty(String.valueOf(appId))) {
            Log.d("未配置QQ 跳过");
            return;
        }
        tencent = Tencent.createInstance(String.valueOf(appId), activity.getApplicationContext());
        sdkInited = true;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results go to the shared uiListener, which answers whichever of login or link started
        // last.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    public void login(Activity activity, LoginListener loginListener) {
        start(activity, loginListener, null);
    }

    public void link(Activity activity, LinkListener linkListener) {
        start(activity, null, linkListener);
    }

    private void start(Activity activity, LoginListener loginListener, LinkListener linkListener) {
        mActivity = activity;
        this.loginListener = loginListener;
        this.linkListener = linkListener;
        if (!sdkInited) {
            init(activity);
        }
        // The second check catches an id that is still missing after the retry.
        if (!sdkInited) {
            fail("未配置QQ");
            return;
        }
        // The "all" scope is requested for the QQ login.
        tencent.login(activity, "all", uiListener);
    }

    private void fail(String msg) {
        // The login listener is checked first, matching how start sets exactly one of the two.
        if (loginListener != null) {
            loginListener.onLoginFail(msg);
        } else if (linkListener != null) {
            linkListener.onFail(msg);
        }
    }

    private void loginCheck(JSONObject response) {
        JsonObject oauth = new JsonObject();
        // Only openid, access_token and expires_in are forwarded; optString gives "" for any that
        // are missing.
        oauth.addProperty("openid", response.optString("openid"));
        oauth.addProperty("access_token", response.optString("access_token"));
        oauth.addProperty("expires_in", response.optString("expires_in"));
        LoginApi.getInstance().oauthLoginOrBind(mActivity, oauth.toString(), CHANNEL_QQ, "qq", loginListener, linkListener);
    }

    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Log.d("QQ authorization succeed");
            // ret must be 0; a missing ret defaults to -1 and counts as a failed authorization.
            if (response instanceof JSONObject && ((JSONObject) response).optInt("ret", -1) == 0) {
                loginCheck((JSONObject) response);
            } else {
                fail("QQ授权失败");
            }
        }

        @Override
        public void onError(UiError error) {
            Log.d("QQ authorization failed: " + error.errorMessage);
            fail("QQ授权失败: " + error.errorMessage);
        }

        @Override
        public void onCancel() {
            Log.d("QQ authorization cancelled");
            fail("QQ授权取消");
        }
    };
}
