/*
 * Wraps the one-key login SDK as a process-wide singleton. init reads the debug flag and app id
 * from the framework's configuration bundle and initialises the SDK. When that finishes, it
 * immediately pre-fetches the phone number and caches the parsed result in phoneInfo. The getters
 * read that cache and return an empty string until a pre-fetch has succeeded, so they only make
 * sense after init's listener has seen success. doLogin opens the SDK's authorisation page and,
 * once a token arrives, posts it with the device hash and app id to the quick-login endpoint, then
 * passes the raw server reply to the listener (a failed request as onLoginFail).
 */
package com.dalvadex.login.channel.shanyan;

import android.app.Activity;
import android.os.Bundle;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShanyanApi {
    /**
     * Set by doLogin and read by the HTTP success callback; each doLogin call replaces the
     * previous listener.
     */
    LoginListener loginListener;
    /**
     * Null until a pre-fetch succeeds with a parseable reply; it is reset to null when that reply
     * is not valid JSON.
     */
    JSONObject phoneInfo;
    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static ShanyanApi instance = new ShanyanApi();
    private ShanyanApi(){

    }
    public static ShanyanApi getInstance() {
        return instance;
    }
    public void init(final Activity ctx , final MessageListener messageListener){

        Log.d("闪验初始化开始");
        // 初始化
        Bundle bundle = DHFramework.getInstance().getConf(ctx).DATA;
        // dh_log defaults to false when the bundle lacks the key.
        boolean dh_log = bundle.getBoolean("dh_log",false);
        OneKeyLoginManager.getInstance().setDebug(dh_log); // 打印日志的开关
        String def_id = "YOUR_SHANYAN_APP_ID";
        String appId = bundle.getString("sy_appId",def_id);
        OneKeyLoginManager.getInstance().init(ctx, appId ,
                new InitListener() { // 初始化回调，结束后执行预取号

                    @Override
                    public void getInitStatus(int code, String result) {
                        Log.d("闪验初始化结束： " +"code="+ code+", result="+result);
                        // 开始预取号
                        Log.d("闪验预取号开始");
                        OneKeyLoginManager.getInstance().getPhoneInfo(new GetPhoneInfoListener() {
                            @Override
                            public void getPhoneInfoStatus(int code, String result) {
                                Log.d("闪验预取号结束："+"code="+ code+", result="+result);
                                if (code != 1022) { // 预取号失败
                                    messageListener.onFail(result);
                                } else {
                                    try {
                                        phoneInfo = new JSONObject(result);
                                    } catch (JSONException e) {
                                        phoneInfo = null;
                                        new DHException(e).log();
                                    }
                                    messageListener.onSuccess(code,result); // 预取号成功，保存号码信息
                                }
                            }
                        });
                    }
                });
    }
    public String getTelecom(){
        String res = "";
        if(phoneInfo != null){
            // optString gives an empty string for a missing key, which matches no case, so an
            // absent or unknown operator yields an empty result.
            switch (phoneInfo.optString("telecom")) {
                case "CMCC":
                    res = "中国移动";
                    break;
                case "CTCC":
                    res = "中国电信";
                    break;
                case "CUCC":
                    res = "中国联通";
                    break;
            }
        }
        return res;
    }
    public String getProtocolUrl(){
        return phoneInfo == null ? "" : phoneInfo.optString("protocolUrl");
    }
    public String getNumber(){
        return phoneInfo == null ? "" : phoneInfo.optString("number");
    }
    public String getProtocolName(){
        return phoneInfo == null ? "" : phoneInfo.optString("protocolName");
    }
    /**
     * The parameter is stored in the field for the HTTP callback, but the token-failure branch
     * below calls the parameter directly.
     */
    public void doLogin(final Activity activity, final LoginListener loginListener) {
        Log.d("闪验拉起授权开始");
        // 设置授权页回调监听
        this.loginListener = loginListener;
        OneKeyLoginManager.getInstance().loginAuth(new LoginAuthListener() {
            @Override
            public void getLoginTokenStatus(int code, final String result) {
                // 获取token后，请求服务端登录
                if (code == 1011) { // 用户点击返回，不处理
                    Log.d("闪验拉起授权结果："+"用户点击返回，"+"code="+code+", result="+result);
                } else if (code == 1000) { // 已获取登录token
                    Log.d("闪验拉起授权结果："+"成功获取登录，"+"code="+code);
                    // If the SDK result is not JSON, token stays empty and the login request is
                    // still posted.
                    String token = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        token = jsonObject.optString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Login is tracked for analytics before the server request, so it is recorded
                    // even if that request fails.
                    AnalysisUtils.getInstance().trackLogin(activity,"flashlogin");
                    Log.d("闪验拉起星河登录");
                    DHHttpCallBack<String> callBack = new DHHttpCallBack<String>(activity){
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            // Only the server body is forwarded; reading its result code is left
                            // to the listener.
                            if (ShanyanApi.this.loginListener != null) {
                                ShanyanApi.this.loginListener.onLoginSuccess(t);
                            }
                        }
                        @Override
                        public void onFailure(Throwable error, int errorNo, String strMsg) {
                            super.onFailure(error, errorNo, strMsg);
                            if (ShanyanApi.this.loginListener != null) {
                                ShanyanApi.this.loginListener.onLoginFail("网络异常");
                            }
                        }
                    };
                    String url = UrlConfig.getLoginUrl(activity) + "/Native/AjaxQuickLoginSDK.ashx";
                    ConcurrentHashMap params = new ConcurrentHashMap();
                    params.put("action", "getbindchannel");
                    // The device is identified by the MD5 value from DHDeviceUtils.
                    params.put("mobileinfo", DHDeviceUtils.getDeviceMD5(activity));
                    params.put("flashtoken", token);
                    params.put("action", "flashlogin");
                    params.put("appid", LoginApi.getAppId(activity));
                    DHHttpUtils.post(activity, url, params, callBack);
                } else {
                    Log.d("闪验拉起授权结果："+"失败获取登录，"+"code="+code+", result="+result);
                    loginListener.onLoginFail("闪验拉起授权token失败");
                }
            }
        });
    }
}
