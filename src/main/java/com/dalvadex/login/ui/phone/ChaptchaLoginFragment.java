/*
 * Drives the SMS-code screen for one phone number. When the code input reports a full code, it
 * does one of three things, chosen by the "type" argument: it posts a phone-code login, it checks
 * the code before moving on to a password change, or it posts a bind of the phone to a guest
 * account. Results go back to listener interfaces taken from the host activity. A 60-second resend
 * countdown is kept in static fields, so a recreated fragment resumes it rather than sending
 * again. onResume works out the remaining seconds from the last send time.
 */
package com.dalvadex.login.ui.phone;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.ChaptchaEditText;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaptchaLoginFragment extends BaseFragment implements View.OnClickListener {

    AgreementTextView agreementTextView;

    /**
     * Static, so the remaining seconds outlive this instance and are shared by every instance of
     * the fragment. initView only requests a new code when this has reached zero.
     */
    static int countdownSeconds = 0;
    /**
     * Wall-clock milliseconds of the last send, or zero when no countdown is running. onResume
     * skips its recalculation when this is zero.
     */
    static long lastSendTime = 0;
    /**
     * Raw number sent to the server; phoneNumStr below is only shown in phoneNumView.
     */
    String phoneNum;
    private String phoneNumStr;
    String guestId;
    String token;
    /**
     * Compared against "login", "chpwd" and "link"; any other value leaves a completed code with
     * no action.
     */
    String type;

    ChaptchaEditText codeInputView;
    TextView resendView;
    private TextView phoneNumView;

    private Handler handler = new Handler();

    CallBackListener callBackListener;
    LoginListener loginListener;

    LinkListener linkListener;
    /**
     * One tick per second: it decrements, then updateCountdownView reposts this task while seconds
     * remain, so a single chain counts down to zero.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            updateCountdownView();
        }
    };

    public ChaptchaLoginFragment() {
        super();
    }

    /**
     * Leaves out guestId and token, which onCreate then reads as empty strings.
     */
    public static ChaptchaLoginFragment newInstance(String phoneNum, String phoneNumStr,String type) {

        ChaptchaLoginFragment mFragment = new ChaptchaLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phoneNum", phoneNum);
        bundle.putString("phoneNumStr", phoneNumStr);
        bundle.putString("type", type);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    /**
     * Also carries the guest id and token that the "link" branch posts to the server.
     */
    public static ChaptchaLoginFragment newInstance(String phoneNum, String phoneNumStr, String guestId, String token,String type) {

        ChaptchaLoginFragment mFragment = new ChaptchaLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phoneNum", phoneNum);
        bundle.putString("phoneNumStr", phoneNumStr);
        bundle.putString("guestId", guestId);
        bundle.putString("token", token);
        bundle.putString("type", type);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the bundle set by newInstance. Missing keys fall back to empty strings, so
        // these fields are not null.
        Bundle bundle = getArguments();
        phoneNum = bundle.getString("phoneNum", "");
        phoneNumStr = bundle.getString("phoneNumStr", "");
        guestId = bundle.getString("guestId", "");
        token = bundle.getString("token", "");
        type = bundle.getString("type", "");

        // callBackListener is used without a null check in initView and the callbacks, so the host
        // activity must provide it. The other two listeners are null-checked before use.
        callBackListener = getActivityCallback(CallBackListener.class);

        loginListener = getActivityCallback(LoginListener.class);
        linkListener = getActivityCallback(LinkListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_chaptcha_login_fragment",mContext), container, false);
        initView(view);
        return view;
    }

    final boolean isChangePwd() {
        return "chpwd".equals(type);
    }
    private boolean isLogin() {
        return "login".equals(type);
    }
    private boolean isLink() {
        return "link".equals(type);
    }

    private void initView(View view) {

        callBackListener.onChangeView(1);

        codeInputView = (ChaptchaEditText)view.findViewById(WebDialog.getId("dalvadex_chaptcha_et",mContext));
        resendView = (TextView)view.findViewById(WebDialog.getId("dalvadex_chaptcha_time",mContext));
        phoneNumView = (TextView)view.findViewById(WebDialog.getId("dalvadex_chaptcha_phone_num",mContext));
        resendView.setOnClickListener(this);
        agreementTextView = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_register_atv",mContext));

        // Prefixes the first agreement link from UserAgreedUtils; clicking a link in it opens the
        // linked page through showPage.
        String agreementHtml = "输入验证码表示同意 "+UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0);

        agreementTextView.hideCheckBox();
        agreementTextView.setClickTextColor("#f68900");
        agreementTextView.setText(agreementHtml);
        agreementTextView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String linkedString) {
                agreementTextView.showPage(linkedString, mActivity);
            }
        });
        // ChaptchaEditText calls inputComplete once the full code is entered. The branch taken
        // depends only on type.
        codeInputView.setInputCompleteListener(new ChaptchaEditText.InputCompleteListener() {
            @Override
            public void invalidContent(String content) {
                Log.d("code:"+content);
            }

            @Override
            public void inputComplete(final String code) {
                Log.d("code:"+code);
                if (isLogin()) {
                    AnalysisUtils.getInstance().trackLogin(mActivity,"phone");
                    DHHttpCallBack<String> loginCallBack = new DHHttpCallBack<String>(mActivity) {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            codeInputView.clearText();
                            // Runs when the response arrives, so type and the listener are checked
                            // again here.
                            if (isLogin() && loginListener != null) {
                                try {
                                    int resultCode = new JSONObject(t).optInt("resultCode");
                                    // 10000 and the two other listed codes are tracked as success
                                    // and close the host through onFinish(false). Every parseable
                                    // response, whether success or not, still goes to
                                    // handleLoginResult, which reports to loginListener.
                                    if (resultCode == 10000
                                            || resultCode == 11035
                                            || resultCode == 11004) {
                                        AnalysisUtils.getInstance("pg_main","").trackCode(mActivity,"code_send_login", 0,"");
                                        callBackListener.onFinish(false);
                                    }else{
                                        AnalysisUtils.getInstance("pg_main","").trackCode(mActivity,"code_send_login", 1,"");
                                    }
                                    LoginApi.getInstance().handleLoginResult(mActivity, t, loginListener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    loginListener.onLoginFail("返回数据异常");
                                }
                            } else {
                                Log.e("loginListener is Null");
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            // Transport failures are tracked as a failure before the listener is
                            // told.
                            AnalysisUtils.getInstance("pg_main","").trackCode(mActivity,"code_send_login", 1,"");
                            if (isLogin()) {
                                if (loginListener != null) {
                                    loginListener.onLoginFail("网络异常");
                                }
                            }
                        }
                    };
                    // only whether a session exists is logged, never its value
                    Log.d("session_id:" + (CacheManager.getString("session_id") != null ? "set" : "null"));
                    // Login and bind post to the same endpoint; only the action parameter and the
                    // fields sent differ.
                    String loginUrl = UrlConfig.getLoginUrl(mContext) + "/Native/AjaxQuickLoginSDK.ashx";
                    // ConcurrentHashMap rejects null values, which is why the bundle fields
                    // default to empty strings.
                    ConcurrentHashMap<String, String> loginParams = new ConcurrentHashMap<>();
                    loginParams.put("action", "phonecodelogin");
                    loginParams.put("appid", LoginApi.getAppId(mContext));
                    loginParams.put("mobile", phoneNum);
                    loginParams.put("phonecode", code);
                    DHHttpUtils.post(mContext, loginUrl, loginParams, loginCallBack);

                }else if(isChangePwd()){
                    // The code is only verified here. A result of 10000 moves to
                    // ChangePwd2Fragment and passes along the server message; any other result is
                    // tracked as failure and the screen stays put.
                    LoginApi.getInstance().checkMsgCode(mActivity,phoneNum, code, new MessageListener() {
                        @Override
                        public void onSuccess(int resultCode,String message) {
                            if (resultCode == 10000) {
                                AnalysisUtils.getInstance("pg_msgcode","").trackCode(mActivity,"code_send_modify", 0,"");
                                codeInputView.clearText();
                                callBackListener.onReplaceFragment(ChangePwd2Fragment.newInstance(phoneNum, message), true);
                            }else{
                                AnalysisUtils.getInstance("pg_msgcode","").trackCode(mActivity,"code_send_modify", 1,"");
                            }
                        }

                        @Override
                        public void onFail(String message) {
                            AnalysisUtils.getInstance("pg_msgcode","").trackCode(mActivity,"code_send_modify", 1,"");
                            Log.d("验证失败");
                        }
                    });
                }else if (isLink()) {
                    // Mirrors the login callback, but only 10000 is tracked as success and closes
                    // the host. Every parseable response still goes to handleLinkResult.
                    DHHttpCallBack<String> bindCallBack = new DHHttpCallBack<String>(mActivity) {
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            if (isLink()) {
                                if (linkListener != null) {
                                    linkListener.onFail("网络异常");
                                }
                            }
                            AnalysisUtils.getInstance("pg_bind","").trackCode(mActivity,"code_send_login", 1,"");
                        }

                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            codeInputView.clearText();
                            if (isLink() && linkListener != null) {
                                try {
                                    int resultCode = new JSONObject(t).optInt("resultCode");
                                    if (resultCode == 10000) {
                                        AnalysisUtils.getInstance("pg_bind","").trackCode(mActivity,"code_send_login", 0,"");
                                        callBackListener.onFinish(false);
                                    }else{
                                        AnalysisUtils.getInstance("pg_bind","").trackCode(mActivity,"code_send_login", 1,"");
                                    }
                                    LoginApi.getInstance().handleLinkResult(mActivity, t, linkListener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    linkListener.onFail("返回数据异常");
                                }
                            } else {
                                Log.e("linkListener is Null");
                            }
                        }
                    };
                    String bindUrl = UrlConfig.getLoginUrl(mActivity) + "/Native/AjaxQuickLoginSDK.ashx";
                    ConcurrentHashMap<String, String> bindParams = new ConcurrentHashMap<>();
                    bindParams.put("action", "mobilecodebind");
                    bindParams.put("guestid", guestId);
                    bindParams.put("token", token);
                    // Sends a device hash from DHDeviceUtils with the guest id and token.
                    bindParams.put("mobileinfo", DHDeviceUtils.getDeviceMD5(mActivity));
                    bindParams.put("appid", LoginApi.getAppId(mActivity));
                    bindParams.put("phonecode", code);
                    bindParams.put("mobile", phoneNum);
                    DHHttpUtils.post(mActivity, bindUrl, bindParams, bindCallBack);

                }
            }
        });

        phoneNumView.setText(phoneNumStr);

        // In change-password mode, a fresh 60-second countdown starts and nothing is requested
        // from here. Other modes request a code only when no earlier countdown is still running.
        if(isChangePwd()){
            countdownSeconds = 60;
            lastSendTime= System.currentTimeMillis();
        }else if(countdownSeconds<=0){
            requestCode();
        }
        // Draws the current state and, if seconds remain, starts the tick chain.
        updateCountdownView();
    }

    /**
     * Removes any pending tick first, so repeated calls from initView, onResume, requestCode and
     * the task itself never leave two chains running. At 60 it shows the seconds and posts the
     * next tick. After 60 ticks it reaches 0, clears lastSendTime and enables resend.
     */
    final void updateCountdownView() {
        handler.removeCallbacks(countdownTask);
        if(countdownSeconds<=0){
            lastSendTime = 0;
            resendView.setClickable(true);
            resendView.setText("点击重发");
            resendView.setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_checked",mContext));
        }else{
            resendView.setClickable(false);

            resendView.setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_nor",mContext));
            resendView.setText(countdownSeconds + "秒后重发");
            handler.postDelayed(countdownTask, 1000);
        }
    }

    /**
     * Changes only clickability and background, not the text or the countdown. requestCode uses it
     * around the captcha check, before and after a send.
     */
    private void setClickable(boolean clickable) {
        if(clickable){
            resendView.setClickable(true);
            resendView.setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_checked",mContext));
        }else{
            resendView.setClickable(false);

            resendView.setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_nor",mContext));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalysisUtils.getInstance("pg_msgcode","").trackPage(mActivity);
        // Example: leaving 25.9 s after a send gives 25 s elapsed, since the division truncates,
        // so 60 - 25 = 35 seconds remain. After more than 60000 ms the countdown is cleared.
        if(lastSendTime!=0){
            Log.d("time:"+(System.currentTimeMillis()-lastSendTime));
            if (System.currentTimeMillis()-lastSendTime>1*60*1000) {
                countdownSeconds = 0;
                updateCountdownView();
            }else{
                countdownSeconds = (int) (60-((System.currentTimeMillis()-lastSendTime)/1000));
                updateCountdownView();
            }
        }

        Log.d("onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tick chain so no tick touches views after destruction. The static countdown
        // keeps its value for the next instance.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onClick(View v) {
        // The resend view's id is looked up by name at runtime, so it is compared through
        // WebDialog.getId rather than a constant.
        if (v.getId() == WebDialog.getId("dalvadex_chaptcha_time", mContext)) {
            requestCode();
        }
    }

    /**
     * Runs in two steps: checkCaptcha must succeed before sendPhoneCode is called. A captcha
     * failure re-enables resend and shows its message as a toast.
     */
    private void requestCode() {
        LoginApi.getInstance().checkCaptcha(mContext, new MessageListener() {
            @Override
            public void onSuccess(int resultCode,String msg) {
                setClickable(false);
                LoginApi.getInstance().sendPhoneCode(mContext,phoneNum,type, new MessageListener() {
                    @Override
                    public void onSuccess(int resultCode,String msg) {
                        Log.d("msg:"+msg);
                    }
                    @Override
                    public void onFail(String msg) {
                        Log.d("msg:"+msg);
                        // A failed send resets the countdown to zero, which re-enables the resend
                        // view through updateCountdownView.
                        countdownSeconds = 0;
                        updateCountdownView();
                    }
                });
                // Set right after the send call is issued, not when it succeeds, so the 60-second
                // countdown starts straight away.
                lastSendTime= System.currentTimeMillis();
                countdownSeconds = 60;
                updateCountdownView();
            }

            @Override
            public void onFail(String msg) {
                setClickable(true);
                DHUIHelper.ShowToast(mContext,msg);
            }
        });


    }
}
