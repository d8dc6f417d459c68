/*
 * Runs WeChat sign-in for a login or a bind and sends the returned auth code to
 * LoginApi.oauthLoginOrBind. login and link store the activity and listeners through start. start
 * registers the app from wechat_appId if needed, checks that WeChat is installed and sends a
 * SendAuth request. The class itself is the IWXAPIEventHandler, and onResp runs only when an
 * intent is given to api.handleIntent with this instance. The listeners live in fields, so a new
 * request replaces the previous one's receiver.
 */
package com.dalvadex.login.channel.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.sdk.DALVADEXPlatform;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Singleton wrapper around the WeChat sign-in. The auth code WeChat answers with is carried to the
 * login server by LoginApi.oauthAccount, or bound to the saved login by oauthBindAccount.
 */
public class WechatApi implements IWXAPIEventHandler {
    private static final WechatApi instance = new WechatApi();
    /**
     * Sent to the login server as the channel value of the oauth request.
     */
    private static final int CHANNEL_WECHAT = 3005;

    private IWXAPI api;
    private boolean sdkInited;
    private Activity mActivity;
    private LoginListener loginListener;
    private LinkListener linkListener;

    private WechatApi() {
    }

    public static WechatApi getInstance() {
        return instance;
    }

    public boolean isInited() {
        return sdkInited;
    }

    /**
     * Reads wechat_appId from the config; with no id nothing happens.
     */
    public void init(Activity activity) {
        Object appId = DHFramework.getInstance().getConf(activity).DATA.get("wechat_appId");
        if (appId == null || TextUtils.isEmpty(String.valueOf(appId))) {
            Log.d("未配置微信 跳过");
            return;
        }
        // The third argument asks the WeChat SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), String.valueOf(appId), true);
        // sdkInited follows the result of registerApp, so a refused registration leaves it false
        // and start fails.
        sdkInited = api.registerApp(String.valueOf(appId));
    }

    /**
     * Never null: before a configured init it is a handle with no app, which reports WeChat as
     * not installed.
     */
    public IWXAPI getWXAPI() {
        if (api == null) {
            // The fallback handle is created with an empty app id and is never registered, so
            // sdkInited stays false.
            api = WXAPIFactory.createWXAPI(DALVADEXPlatform.getInstance().getActivity(), "", true);
        }
        return api;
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
        // An unconfigured app and a missing WeChat app both give the same failure message.
        if (!sdkInited || !getWXAPI().isWXAppInstalled()) {
            fail("未安装微信");
            return;
        }
        // WeChat answers through the handler given here (the WXEntryActivity role).
        api.handleIntent(activity.getIntent(), this);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds as a string; WeChat returns it in the
        // response, and it is forwarded with the code.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    private void fail(String msg) {
        if (loginListener != null) {
            loginListener.onLoginFail(msg);
        } else if (linkListener != null) {
            linkListener.onFail(msg);
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types, such as share results, are ignored here.
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        // A user cancel gets its own message, apart from other errors.
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            fail("微信授权取消");
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            fail("微信授权失败: " + resp.errStr);
            return;
        }
        JsonObject oauth = new JsonObject();
        // The code and the echoed state are the only fields sent as oauthdata.
        oauth.addProperty("code", ((SendAuth.Resp) resp).code);
        oauth.addProperty("state", ((SendAuth.Resp) resp).state);
        LoginApi.getInstance().oauthLoginOrBind(mActivity, oauth.toString(), CHANNEL_WECHAT, "wechat", loginListener, linkListener);
    }
}
