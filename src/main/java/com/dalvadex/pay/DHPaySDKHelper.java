/*
 * Sends the app to a web payment page. OpenPay fills the main and secondary channels from the app
 * meta-data into PayInfo. doPay checks the appId and builds the pay URL from the action URL, the
 * encoded PayInfo and the SDK version. openPayDialog then creates a DialogPay with the shared
 * webViewThemeId on the UI thread, appends optional WeChat and QQ ids, and loads the URL.
 * OpenPayBack reopens a dialog at the return URL, and callbackOk and callbackFail report results
 * to an IDHSDKCallback.
 */
package com.dalvadex.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dalvadex.DHSDKAPI;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.pay.util.PayParamEncoder;
import com.dalvadex.pay.dialog.DialogPay;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;

/**
 * 支付SDK帮助类
 */

public class DHPaySDKHelper {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static DHPaySDKHelper instance = null;
    private DHPaySDKHelper() {
    }
    /**
     * Static, so the flag is shared by every caller and is changed only through setSDKTest.
     */
    private static boolean sdkTestMode = false;
    /**
     * 获取实例
     * @return DHPaySDKHelper
     */
    public static DHPaySDKHelper getInstance() {
        if (instance == null) {
            instance = new DHPaySDKHelper();
        }
        return instance;
    }

    /**
     * 获取SDK版本号
     * @return 版本号
     */
    public String getVersion() {
        // This value is appended to the OpenPay URL as the version parameter.
        return DHSDKAPI.VER;
    }





    public int getWebViewTheme()
    {
        return this.webViewThemeId;
    }

    /**
     * Default theme for every DialogPay created here, unless setWebViewtheme stores a positive id.
     */
    private int webViewThemeId = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

    public void setWebViewtheme(int themeId){
        // Zero or negative ids are ignored, so the previous theme stays in place.
        if(themeId>0){
            this.webViewThemeId = themeId;
        }
    }

    public boolean isSDKTest() {
        return sdkTestMode;
    }
    public void setSDKTest(boolean isSDKTest) {
        sdkTestMode = isSDKTest;
    }


    public void callbackOk(IDHSDKCallback iDalvadexCallback,String message){
        Log.d("callbackOk: "+message);
        if(iDalvadexCallback!=null){
            // Reports with first argument 2 and status 0 for success; callbackFail uses status 1
            // instead.
            iDalvadexCallback.onDALVADEXResult(2,0,message);
        }
    }

    public void callbackFail(IDHSDKCallback iDalvadexCallback,String message){
        Log.d("callbackFail: "+message);
        if(iDalvadexCallback!=null){
            iDalvadexCallback.onDALVADEXResult(2,1,message);
        }
    }


    /**
     * 打开SDK中的支付界面
     * @param activity 当前Activity
     * @param listening 回调接口
     * @param payInfo 支付信息
     */
    public void OpenPay(Activity activity, PayListening listening, PayInfo payInfo) {

        // A null payInfo only logs an error, and the listener is never called.
        if(payInfo==null){
            Log.e("payinfo is null");
            return;
        }

        Bundle bundle = DHMetaDataUtils.getMetaData(activity);
        // Bundle.getInt returns 0 for a missing key, so absent channel entries become 0.
        int mainchannel = bundle.getInt("dh_mainchannel");
        int secochannel = bundle.getInt("dh_secochannel");
        payInfo.setMainChannel(mainchannel);
        payInfo.setSecoChannel(secochannel);

        doPay(activity,listening,payInfo);
    }



    private void doPay(Activity activity, PayListening listening, PayInfo payInfo) {
        // A non-positive appId shows a toast and returns without notifying the listener.
        if(payInfo.getAppId() <= 0){
            Log.e("appId is error");

            DHUIHelper.ShowToast(activity,"appId error");
            return;
        }

        // String.valueOf turns a null result into the text "null", so urlStr is never null.
        String urlStr = String.valueOf(UrlConfig.getApiPayActionUrl(activity));
        // For example, base B, encoded params "a=1&b=2" and version v produce
        // "B?a=1&b=2&version=v".
        String url = urlStr + "?" + PayParamEncoder.encode(payInfo) + "&version=" + getVersion();

        openPayDialog(activity,listening,url);
    }




    private  void openPayDialog(final Activity activity, final PayListening listening, final String url) {

        // An empty URL is reported to the listener with code -8, and no dialog is opened.
        if(TextUtils.isEmpty(url)){
            listening.OnFailure(-8,"open pay url error");
            return;
        }

        // The dialog is created and loaded on the activity's UI thread, whichever thread called
        // OpenPay.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                DialogPay dialog = DialogPay.create(activity, webViewThemeId, listening);

                String payUrl = url;
                Bundle bundle = DHMetaDataUtils.getMetaData(activity);
                String wechatAppId = bundle.getString("wechat_appId");
                String qqAppId = bundle.getString("qq_appId");
                // Each id is appended only when present, WeChat first: with W and Q set, the URL
                // ends in "&weixinid=W&qpayid=Q".
                if(!TextUtils.isEmpty(wechatAppId)){
                    payUrl = payUrl + "&weixinid="+wechatAppId;
                }

                if(!TextUtils.isEmpty(qqAppId)){
                    payUrl = payUrl + "&qpayid="+qqAppId;
                }
                Log.d("pay url:"+payUrl);
                dialog.payWithUrl(payUrl);
            }
        });

    }

    //重新打開支付界面
    public void OpenPayBack(Activity activity, PayListening listening) {

        // Unlike openPayDialog, this runs on the calling thread and adds no version or app-id
        // parameters to the URL.
        DialogPay dialog = DialogPay.create(activity, webViewThemeId, listening);



        String url = UrlConfig.getInstance().getPayReturnUrl(activity);

        dialog.payWithUrl(url);

    }

}
