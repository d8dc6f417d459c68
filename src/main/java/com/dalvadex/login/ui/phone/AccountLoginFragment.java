/*
 * Runs the account-and-password screen used both for plain login and, when a guest id is given,
 * for binding that guest to an account. onCreate reads the arguments and gets the host's
 * CallBackListener, LoginListener and LinkListener; onCreateView builds the screen, and the two
 * input watchers call refreshLoginButton on each edit. A login click checks the agreement, the
 * fields, the password length and fast repeat clicks, then passes a captcha check before calling
 * userLogin or bindUserAccount with loginCallBack. loginCallBack closes the loading dialog and
 * routes the result to LoginListener in login mode or to LinkListener in binding mode.
 */
package com.dalvadex.login.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AccountEditText;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dalvadex.common.ui.widget.PasswordEditText;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.common.util.WebJsBridge;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;
import com.dalvadex.sdk.DALVADEXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoginFragment extends BaseFragment implements View.OnClickListener {
    private View view;

    private LoadingDialog loadingDialog;
    private LoginListener loginListener;
    private LinkListener linkListener;
    private CallBackListener callBackListener;
    private TextView registerView;

    private AccountEditText accountInput; //账号输入控件
    private PasswordEditText passwordInput; //密码输入控件
    private Button loginButton;

    /**
     * Set in onCreate from the guest id; it picks the button labels, the analytics page names, the
     * arguments for the register screen and which listener receives results.
     */
    private boolean isBinding = false;
    private String guestid = "";
    private String token = "";
    /**
     * Public static, so it is shared by all instances and readable from outside; onCreate
     * overwrites it each time an instance is created.
     */
    public static String account = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public AccountLoginFragment() {
    }

    public static AccountLoginFragment newInstance(String account) {
        AccountLoginFragment mFragment = new AccountLoginFragment();
        Bundle bundle = new Bundle();
        // Stored under the key "acconut", which onCreate reads back with the same spelling.
        bundle.putString("acconut", account);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    /**
     * A non-empty guest id turns on binding mode. This bundle has no account key, so onCreate
     * resets account to "".
     */
    public static AccountLoginFragment newInstance(String guestid, String token) {
        AccountLoginFragment mFragment = new AccountLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("guestid", guestid);
        bundle.putString("token", token);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // getArguments() is used without a null check, so the fragment must be created through one
        // of the newInstance methods.
        guestid = bundle.getString("guestid", "");
        token = bundle.getString("token", "");
        isBinding = !TextUtils.isEmpty(guestid);
        account = bundle.getString("acconut", "");
        Log.d("acconut:" + account);
        loadingDialog = new LoadingDialog(mActivity);
        // All three come from getActivityCallback. callBackListener is used in onCreateView and
        // onClick without null checks, while loginListener and linkListener are checked in
        // loginCallBack.
        callBackListener = getActivityCallback(CallBackListener.class);
        loginListener = getActivityCallback(LoginListener.class);
        linkListener = getActivityCallback(LinkListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_account_login_fragment", mActivity), container, false);
        callBackListener.onChangeView(1);
        registerView = (TextView) view.findViewById(WebDialog.getId("dalvadex_tv_btn_register", mContext));
        registerView.setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_forget_pwd", mContext)).setOnClickListener(this);
        loginButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_login", mContext));
        loginButton.setOnClickListener(this);

        // When registration is closed, the register link and its divider are hidden and the extra
        // row is right-aligned, leaving the forgot-password link on the right.
        boolean isreg = UrlConfig.isRegOpen();
        if (isreg) {
            registerView.setVisibility(View.VISIBLE);
            view.findViewById(WebDialog.getId("dalvadex_extra_layer_line", mContext)).setVisibility(View.VISIBLE);
        } else {
            registerView.setVisibility(View.GONE);
            view.findViewById(WebDialog.getId("dalvadex_extra_layer_line", mContext)).setVisibility(View.GONE);
            LinearLayout registerlayout = (LinearLayout) view.findViewById(WebDialog.getId("dalvadex_extra_layer", mContext));
            registerlayout.setGravity(Gravity.RIGHT);
        }
        agreementText = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_login_atv", mContext));
        // In binding mode the agreement box is pre-checked and hidden but still takes up its space
        // (INVISIBLE), so the agreement check in onClick passes.
        if (isBinding) {
            agreementText.setVisibility(View.INVISIBLE);
            agreementText.setChecked(true);
        }
        // Builds the agreement sentence from the first two link spans of UserAgreedUtils; link
        // clicks go to LinkClickListener, which opens the page.
        String atvtext = "我已阅读并同意" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "和" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1);
        agreementText.setText(atvtext);
        agreementText.setOnLinkClickedListener(new LinkClickListener(this));

        if (isBinding) {
            loginButton.setText("绑    定");
            registerView.setText("注册并绑定");
        } else {
            loginButton.setText("登    录");
            registerView.setText("注册账号");
        }
        accountInput = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
        Log.d("dalvadex_edittext_name:" + accountInput.getText());
        Log.d("set accout " + account);
        // Pre-fills the field with the static account, which is "" unless the one-argument
        // newInstance supplied a value.
        accountInput.setText(account);
        passwordInput = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
        accountInput.setEditTextChangedListener(new AccountInputWatcher(this));
        passwordInput.setEditTextChangedListener(new PasswordInputWatcher(this));
        // Runs once after the watchers are attached so the button matches the pre-filled account
        // and the empty password; with no password it starts unclickable.
        refreshLoginButton();
        return view;
    }

    /**
     * 控件初始化
     */
    private void initView(View view) {
        callBackListener.onChangeView(1);
        registerView = (TextView) view.findViewById(WebDialog.getId("dalvadex_tv_btn_register", mContext));
        registerView.setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_forget_pwd", mContext)).setOnClickListener(this);
        loginButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_login", mContext));
        loginButton.setOnClickListener(this);

        boolean isreg = UrlConfig.isRegOpen();
        if (isreg) {
            registerView.setVisibility(View.VISIBLE);
            view.findViewById(WebDialog.getId("dalvadex_extra_layer_line", mContext)).setVisibility(View.VISIBLE);
        } else {
            registerView.setVisibility(View.GONE);
            view.findViewById(WebDialog.getId("dalvadex_extra_layer_line", mContext)).setVisibility(View.GONE);
            LinearLayout registerlayout = (LinearLayout) view.findViewById(WebDialog.getId("dalvadex_extra_layer", mContext));
            registerlayout.setGravity(Gravity.RIGHT);
        }
        agreementText = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_login_atv", mContext));
        if (isBinding) {
            agreementText.setVisibility(View.INVISIBLE);
            agreementText.setChecked(true);
        }

        String atvtext = "我已阅读并同意" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "和" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1);
        agreementText.setText(atvtext);
        agreementText.setOnLinkClickedListener(new LinkClickListener(this));

        if (isBinding) {
            loginButton.setText("绑    定");
            registerView.setText("注册并绑定");
        } else {
            loginButton.setText("登    录");
            registerView.setText("注册账号");
        }
        accountInput = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
        Log.d("dalvadex_edittext_name:" + accountInput.getText());
        Log.d("set accout " + account);
        accountInput.setText(account);
        passwordInput = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
        accountInput.setEditTextChangedListener(new AccountInputWatcher(this));
        passwordInput.setEditTextChangedListener(new PasswordInputWatcher(this));
        refreshLoginButton();
    }

    /**
     * 刷新登录按钮的可点击状态
     */
    final void refreshLoginButton() {
        // Both lengths are measured after trim(). For example "  abc " (3) with "123456" (6)
        // enables the button, while a 5-character password keeps it disabled; the background
        // drawable changes along with the clickable state.
        if (passwordInput.getText().toString().trim().length() >= 6
                && accountInput.getText().toString().trim().length() >= 3) {
            loginButton.setClickable(true);
            loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));
        } else {
            loginButton.setClickable(false);
            loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a page view under "pg_account" on each resume, in binding mode too.
        AnalysisUtils.getInstance("pg_account", "").trackPage(mActivity);
        // When account is non-empty, each resume resets the account field to it, replacing
        // whatever was typed there.
        if (account.length() > 0) {
            if (accountInput != null) {
                Log.d("dalvadex_edittext_name:" + accountInput.getText());
                accountInput.setText(account);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    AgreementTextView agreementText;

    @Override
    public void onClick(View v) {
        // Register passes the trimmed account text to RegisterFragment; binding mode also passes
        // guestid and token, while plain mode passes empty strings.
        if (v.getId() == WebDialog.getId("dalvadex_tv_btn_register", mContext)) {
            if (isBinding) {
                AnalysisUtils.getInstance("pg_bind_account", "btn_bind_register", "").trackButton(mActivity);
                callBackListener.onReplaceFragment(RegisterFragment.newInstance(accountInput.getText().toString().trim(), guestid, token),
                        true);
            } else {
                AnalysisUtils.getInstance("pg_account", "btn_register", "").trackButton(mActivity);
                callBackListener.onReplaceFragment(RegisterFragment.newInstance(accountInput.getText().toString().trim(), "", ""),
                        true);
            }
        } else if (v.getId() == WebDialog.getId("dalvadex_tv_btn_forget_pwd", mContext)) {
            if (isBinding) {
                AnalysisUtils.getInstance("pg_bind_account", "btn_bind_forget", "").trackButton(mActivity);
            } else {
                AnalysisUtils.getInstance("pg_account", "btn_forget", "").trackButton(mActivity);
            }
            // Both modes open ChangePwdFragment with the current account text; only the analytics
            // event differs.
            callBackListener.onReplaceFragment(
                    ChangePwdFragment.newInstance(accountInput.getText().toString().trim()), true);
        } else if (v.getId() == WebDialog.getId("dalvadex_btn_login", mContext)) {
            // The checks run in order and stop at the first failure: agreement, empty account,
            // empty password, password under 6 characters, then a fast repeated click.
            if (!agreementText.isChecked()) {
                agreementText.showDialog(v, mActivity);
                return;
            }
            if (TextUtils.isEmpty(accountInput.getText().toString().trim())) {
                DHUIHelper.ShowToast(mContext, "账号/手机号不能为空");
                return;
            }

            if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                DHUIHelper.ShowToast(mContext, "密码不能为空");
                return;
            }
            // The trimmed values are captured as final locals, so the captcha callback sends
            // exactly what was validated here.
            final String name = accountInput.getText().toString().trim();
            final String pwd = passwordInput.getText().toString().trim();
            if (pwd.length() < 6) {
                DHUIHelper.ShowToast(mContext, "密码不能少于6位");
                return;
            }
            if (WebJsBridge.isFastClick(v)) {
                Log.d("重复提交");
                return;
            }
            // The loading dialog appears only after the captcha check succeeds; onFail does
            // nothing, so a failed check leaves the screen unchanged.
            LoginApi.getInstance().checkCaptcha(mContext, new MessageListener() {
                @Override
                public void onSuccess(int code, String msg) {
                    loadingDialog.showDialog();
                    if (isBinding) {
                        AnalysisUtils.getInstance("pg_bind_account", "btn_bind_account", guestid).trackButton(mActivity);
                        LoginApi.getInstance().bindUserAccount(DALVADEXPlatform.getInstance().getActivity(), guestid, token, name, pwd, loginCallBack);
                    } else {
                        AnalysisUtils.getInstance("pg_account", "btn_account", "").trackButton(mActivity);
                        AnalysisUtils.getInstance().trackLogin(mActivity, "account");
                        LoginApi.getInstance().userLogin(DALVADEXPlatform.getInstance().getActivity(), name, pwd, loginCallBack);
                    }
                }

                @Override
                public void onFail(String err) {

                }
            });

        }
    }

    /**
     * Shared by the login and bind requests. Each handler first dismisses the loading dialog, then
     * reports to the listener that matches isBinding.
     */
    private DHHttpCallBack<String> loginCallBack = new DHHttpCallBack<String>() {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            loadingDialog.dismissDialog();
            // A network failure sends a fixed message to the listener for the current mode; if
            // that listener is null, nothing is reported.
            if (!isBinding && loginListener != null) {
                loginListener.onLoginFail("网络异常");
            }
            if (isBinding && linkListener != null) {
                linkListener.onFail("网络异常");
            }
        }

        @Override
        public void onSuccess(String t) {
            super.onSuccess(t);
            loadingDialog.dismissDialog();
            if (!isBinding && loginListener != null) {
                try {
                    // Parse errors are ignored here so handleLoginResult still runs. When
                    // resultCode is 10000, 11035 or 11004, the host is told to finish before the
                    // result is handled; a missing resultCode reads as 0 and skips that step.
                    int code = new JSONObject(t).optInt("resultCode");
                    if (code == 10000 || code == 11035 || code == 11004) {
                        callBackListener.onFinish(false);
                    }
                } catch (Exception e) {
                }

                LoginApi.getInstance().handleLoginResult(mActivity, t, loginListener);
            } else {
                // Also logged in binding mode, since this branch covers every case except login
                // mode with a listener.
                Log.e("loginListener is Null");
            }
            if (isBinding && linkListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // In binding mode only 10000 finishes the host. handleLinkResult runs for any
                    // response that parses, and text that does not parse sends a fixed bind error
                    // to linkListener instead.
                    if (jsonObject.optInt("resultCode") == 10000) {
                        callBackListener.onFinish(false);
                    }
                    LoginApi.getInstance().handleLinkResult(mActivity, t, linkListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    linkListener.onFail("绑定返回数据异常");
                }
            } else {
                Log.e("linkListener is Null");
            }
        }
    };
}
