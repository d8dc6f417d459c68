package com.dh.server;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests of the platform layer to the account server.
 */
public final class DHAPI {
    private DHAPI() {
    }

    /**
     * Asks the server to check a channel login. loginParams is the channel's login JSON text;
     * an empty loginurl means the configured login-check URL.
     */
    public static void loginCheck(Context context, int channelId, String loginParams, String loginurl,
                                  DHHttpCallBack<String> callBack) {
        Bundle conf = DHFramework.getInstance().getConf(context).DATA;
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "logincheck");
        params.put("appid", conf.getInt("dh_appId") + "");
        params.put("channel", channelId + "");
        params.put("loginParams", loginParams == null ? "" : loginParams);
        params.put("isdebug", conf.getBoolean("dh_eng") + "");
        params.put("mobileinfo", DHDeviceUtils.getDeviceMD5(context));
        String url = TextUtils.isEmpty(loginurl) ? DHUrl.loginCheckUrl(context) : loginurl;
        DHHttpUtils.post(context, url, params, callBack);
    }
}
