package com.dalvadex.login.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dalvadex.common.ui.widget.PhoneEditText;
import com.dalvadex.common.util.CacheConfig;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.channel.qq.QQApi;
import com.dalvadex.login.channel.taptap.TapApi;
import com.dalvadex.login.channel.wechat.WechatApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone-number form, the first screen of the login window. The login button opens the SMS-code
 * screen for the entered number; the other entries lead to account login, guest login and the
 * QQ / WeChat / TapTap logins. In link mode (a guest account being bound) the same entries bind
 * the guest instead: phone code, existing account, or a third-party account; guest login is hidden.
 * Its callbacks are the nested classes below, which read the package-visible fields.
 */
public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {

    AgreementTextView agreementText;
    Button loginButton;
    PhoneEditText phoneInput;
    LoadingDialog loadingDialog;
    LoginListener loginListener;
    CallBackListener callbackListener;
    LinkListener linkListener;
    LoginAdapter loginAdapter;
    /**
     * Enables/disables loginButton from the phone input (PhoneInputListener).
     */
    MessageListener phoneListener;

    boolean isLinking = false;
    String linkAccountId = "";
    String token = "";

    public PhoneLoginFragment() {
    }

    /**
     * @param linkAccountId guest account id being bound (link mode only)
     * @param token         that guest's token (link mode only)
     */
    public static PhoneLoginFragment newInstance(boolean isLinking, String linkAccountId, String token) {
        PhoneLoginFragment mFragment = new PhoneLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLinking", isLinking);
        bundle.putString("linkAccountId", linkAccountId);
        bundle.putString("token", token);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isLinking = bundle.getBoolean("isLinking", false);
            linkAccountId = bundle.getString("linkAccountId", "");
            token = bundle.getString("token", "");
        }
        loadingDialog = new LoadingDialog(mActivity);
        callbackListener = getActivityCallback(CallBackListener.class);
        loginListener = getActivityCallback(LoginListener.class);
        linkListener = getActivityCallback(LinkListener.class);
        loginAdapter = new LoginAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_phone_login_fragment", mActivity), container, false);
        callbackListener.onChangeView(1);
        ((TextView) view.findViewById(WebDialog.getId("dalvadex_phone_login_title", mContext))).setText(isLinking ? "绑定账号" : "手机号登录");

        phoneInput = (PhoneEditText) view.findViewById(WebDialog.getId("dalvadex_phone_et", mContext));
        phoneInput.setTextHint("请输入手机号");
        phoneListener = new PhoneInputListener(this);
        phoneInput.setMessageListener(phoneListener);

        loginButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_login", mContext));
        loginButton.setOnClickListener(this);
        loginButton.setText(isLinking ? "绑定手机号" : "获取验证码");

        agreementText = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_login_atv", mContext));
        String atvtext = "我已阅读并同意" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "和" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1);
        agreementText.setText(atvtext);
        agreementText.setOnLinkClickedListener(new AgreementLinkListener(this));
        agreementText.setMessageListener(new AgreementCheckListener());
        // Binding a guest who already agreed: the box is hidden and pre-checked, as in
        // AccountLoginFragment's binding mode.
        if (isLinking) {
            agreementText.setVisibility(View.INVISIBLE);
            agreementText.setChecked(true);
        }

        TextView accountView = (TextView) view.findViewById(WebDialog.getId("dalvadex_tv_btn_account", mContext));
        accountView.setText(isLinking ? "绑定已有账号" : "账号登录");
        accountView.setOnClickListener(this);
        View guestView = view.findViewById(WebDialog.getId("dalvadex_tv_btn_guest", mContext));
        guestView.setOnClickListener(this);
        guestView.setVisibility(isLinking ? View.GONE : View.VISIBLE);
        bindChannel(view, "dalvadex_btn_qq", "qq", "QQ");
        bindChannel(view, "dalvadex_btn_wechat", "wechat", "微信");
        bindChannel(view, "dalvadex_btn_taptap", "taptap", "TapTap");

        // The phone input only reports on changes, so the initial state is set here.
        if (phoneInput.getPhoneNum().length() == 11) {
            phoneListener.onSuccess(0, "");
        } else {
            phoneListener.onFail("");
        }
        return view;
    }

    /**
     * A third-party entry is shown only when the config's channel list enables it; in link mode it
     * binds that channel instead of logging in.
     */
    private void bindChannel(View view, String idName, String channel, String name) {
        TextView channelView = (TextView) view.findViewById(WebDialog.getId(idName, mContext));
        channelView.setText(isLinking ? "绑定" + name : name + "登录");
        channelView.setOnClickListener(this);
        channelView.setVisibility(CacheConfig.getInstance().isChannelEnabled(mActivity, channel) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalysisUtils.getInstance(isLinking ? "pg_bind" : "pg_main", "").trackPage(mActivity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == WebDialog.getId("dalvadex_tv_btn_account", mContext)) {
            if (isLinking) {
                callbackListener.onReplaceFragment(AccountLoginFragment.newInstance(linkAccountId, token), true);
            } else {
                callbackListener.onReplaceFragment(AccountLoginFragment.newInstance(""), true);
            }
            return;
        }
        // Every other entry logs in or binds, so the agreement must be accepted first; accepting in
        // the dialog clicks the same view again.
        if (!agreementText.isChecked()) {
            agreementText.showDialog(v, mActivity);
            return;
        }
        if (id == WebDialog.getId("dalvadex_btn_login", mContext)) {
            String phoneNum = phoneInput.getPhoneNum();
            if (TextUtils.isEmpty(phoneNum)) {
                DHUIHelper.ShowToast(mContext, "手机号不能为空");
                return;
            }
            String regex = CacheConfig.getPhoneRegex();
            if (phoneNum.length() != 11 || (!TextUtils.isEmpty(regex) && !phoneNum.matches(regex))) {
                DHUIHelper.ShowToast(mContext, "请输入正确的手机号");
                return;
            }
            // The code screen requests the SMS itself when it opens.
            if (isLinking) {
                callbackListener.onReplaceFragment(ChaptchaLoginFragment.newInstance(phoneNum, phoneInput.getPhoneNumStr(), linkAccountId, token, "link"), true);
            } else {
                callbackListener.onReplaceFragment(ChaptchaLoginFragment.newInstance(phoneNum, phoneInput.getPhoneNumStr(), "login"), true);
            }
        } else if (id == WebDialog.getId("dalvadex_tv_btn_guest", mContext)) {
            loginAdapter.login("guest");
        } else if (id == WebDialog.getId("dalvadex_btn_qq", mContext)) {
            loginAdapter.start("qq");
        } else if (id == WebDialog.getId("dalvadex_btn_wechat", mContext)) {
            loginAdapter.start("wechat");
        } else if (id == WebDialog.getId("dalvadex_btn_taptap", mContext)) {
            loginAdapter.start("taptap");
        }
    }

    /**
     * Starts the guest and third-party logins (and, in link mode, the third-party bindings) with
     * the callbacks GuestSigninCallback, ChannelLoginListener and ChannelLinkListener, which report
     * through the fragment.
     */
    class LoginAdapter {

        PhoneLoginFragment fragment;

        LoginAdapter() {
            fragment = PhoneLoginFragment.this;
        }

        /**
         * Login in login mode, binding in link mode.
         */
        void start(String channel) {
            if (fragment.isLinking) {
                link(channel);
            } else {
                login(channel);
            }
        }

        void login(String channel) {
            Log.d("login channel:" + channel);
            switch (channel) {
                case "guest":
                    fragment.loadingDialog.showDialog();
                    AnalysisUtils.getInstance().trackLogin(fragment.mActivity, "guest");
                    LoginApi.getInstance().domesticGuestSignin(fragment.mActivity, new GuestSigninCallback(this));
                    break;
                case "qq":
                    QQApi.getInstance().login(fragment.mActivity, new ChannelLoginListener(this));
                    break;
                case "wechat":
                    WechatApi.getInstance().login(fragment.mActivity, new ChannelLoginListener(this));
                    break;
                case "taptap":
                    TapApi.getInstance().login(fragment.mActivity, new ChannelLoginListener(this));
                    break;
                default:
                    break;
            }
        }

        void link(String channel) {
            Log.d("link channel:" + channel);
            switch (channel) {
                case "qq":
                    QQApi.getInstance().link(fragment.mActivity, new ChannelLinkListener(this));
                    break;
                case "wechat":
                    WechatApi.getInstance().link(fragment.mActivity, new ChannelLinkListener(this));
                    break;
                case "taptap":
                    TapApi.getInstance().link(fragment.mActivity, new ChannelLinkListener(this));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes a tapped agreement link to the fragment's agreementText.showPage, along with the
     * fragment's activity.
     */
    static class AgreementLinkListener implements AgreementTextView.OnLinkClickedListener {

        private PhoneLoginFragment fragment;

        AgreementLinkListener(PhoneLoginFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLinkClicked(String agreementLink) {
            fragment.agreementText.showPage(agreementLink, fragment.mActivity);
        }
    }

    /**
     * Message listener whose success and failure callbacks are empty, so any result delivered to it
     * has no effect.
     */
    static class AgreementCheckListener implements MessageListener {

        @Override
        public void onSuccess(int resultCode, String resultMsg) {
        }

        @Override
        public void onFail(String resultErrorMsg) {

        }
    }

    /**
     * Sets the fragment's login button from a message result. Success makes it clickable with the
     * normal background, and failure makes it unclickable with the failed-state background.
     */
    static class PhoneInputListener implements MessageListener {

        private PhoneLoginFragment fragment;

        PhoneInputListener(PhoneLoginFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(int resultCode, String resultMsg) {
            fragment.loginButton.setClickable(true);
            fragment.loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", fragment.mActivity));
        }

        @Override
        public void onFail(String resultErrorMsg) {
            fragment.loginButton.setClickable(false);
            fragment.loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", fragment.mActivity));
        }
    }

    /**
     * HTTP callback for the guest login made by the fragment's adapter. Both outcomes dismiss the
     * fragment's loading dialog first. A failure reports a fixed network message, but only when a
     * login listener is set. A success copies the guest channel id into login_channelId and toasts
     * resultInfo. For resultCode 11007 it may open the account login form; otherwise it closes the
     * host without a cancel and passes the raw response to handleLoginResult. A body that is not JSON
     * is reported like a failure, with its own fixed message.
     */
    static class GuestSigninCallback extends DHHttpCallBack<String> {

        private LoginAdapter adapter;

        GuestSigninCallback(LoginAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            adapter.fragment.loadingDialog.dismissDialog();
            if (adapter.fragment.loginListener != null) {
                adapter.fragment.loginListener.onLoginFail("网络异常");
            }
        }

        @Override
        public void onSuccess(String t) {
            super.onSuccess(t);
            // Runs before parsing, so login_channelId is updated even when the body is not valid JSON.
            CacheManager.put("login_channelId", CacheManager.getString("dh_guestChannelId"));
            adapter.fragment.loadingDialog.dismissDialog();
            try {
                JSONObject obj = new JSONObject(t);
                int code = obj.optInt("resultCode");
                String datum = obj.optString("datum");
                String resultInfo = obj.optString("resultInfo");
                DHUIHelper.ShowToast(adapter.fragment.mActivity, resultInfo);
                // For 11007, datum is parsed into bound channels and only the first entry, if any, is
                // checked.
                // If its channel equals either listed name, the account login form opens and the
                // method returns before onFinish.
                if (code == 11007) {
                    JSONArray channelListArray = LoginApi.parseBindChannels(adapter.fragment.mActivity, datum);
                    Log.d(channelListArray.toString());
                    if (channelListArray.length() > 0) {
                        JSONObject channelObj = channelListArray.getJSONObject(0);
                        Log.d("channelObj:" + channelObj.toString());
                        if ("dianhun".equals(channelObj.opt("channel")) || "account".equals(channelObj.opt("channel"))) {
                            String account = channelObj.optString("account", "");
                            // An empty or missing account falls back to accountid, and to "" when
                            // both are absent.
                            if (account.length() == 0) {
                                account = channelObj.optString("accountid", "");
                            }
                            Log.d("account:" + account);
                            adapter.fragment.callbackListener.onReplaceFragment(AccountLoginFragment.newInstance(account), true);
                            return;
                        }
                    }
                }
                adapter.fragment.callbackListener.onFinish(false);
                LoginApi.getInstance().handleLoginResult(adapter.fragment.mActivity, t, adapter.fragment.loginListener);
            } catch (JSONException e) {
                e.printStackTrace();
                if (adapter.fragment.loginListener != null) {
                    adapter.fragment.loginListener.onLoginFail("登录返回数据异常");
                }
            }
        }
    }

    /**
     * Login listener for the QQ, WeChat and TapTap logins started by the fragment's adapter. On
     * success it closes the host without a cancel and passes the login data to
     * LoginApi.handleLoginResult with the fragment's listener. Failure and cancel go straight to
     * that listener, and logout does nothing.
     */
    static class ChannelLoginListener implements LoginListener {

        private LoginAdapter adapter;

        ChannelLoginListener(LoginAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onLoginSuccess(String loginData) {
            // onFinish runs first, so the host is already finishing when the result is handled.
            adapter.fragment.callbackListener.onFinish(false);
            LoginApi.getInstance().handleLoginResult(adapter.fragment.mActivity, loginData, adapter.fragment.loginListener);
        }

        @Override
        public void onLoginFail(String msg) {
            adapter.fragment.loginListener.onLoginFail(msg);
        }

        @Override
        public void onLoginCancel() {
            adapter.fragment.loginListener.onLoginCancel();
        }

        @Override
        public void onLogoutSuccess() {

        }
    }

    /**
     * Link listener for the QQ, WeChat and TapTap bindings started by the fragment's adapter; it
     * relays every result to the fragment's link listener. Only success then closes the host
     * without a cancel, so after a failure or cancel the form stays open.
     */
    static class ChannelLinkListener implements LinkListener {

        private LoginAdapter adapter;

        ChannelLinkListener(LoginAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onSuccess(String loginData) {
            adapter.fragment.linkListener.onSuccess(loginData);
            adapter.fragment.callbackListener.onFinish(false);
        }

        @Override
        public void onFail(String msg) {
            adapter.fragment.linkListener.onFail(msg);
        }

        @Override
        public void onCancel() {
            adapter.fragment.linkListener.onCancel();
        }
    }
}
