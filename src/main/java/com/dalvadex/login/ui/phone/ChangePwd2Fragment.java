/*
 * Second step of a password reset: it shows the account in a coloured tip, takes a new password,
 * and submits it with the account and token passed in through LoginApi.resetPassword. newInstance
 * packs account and token into the fragment arguments, and onCreate reads them back together with
 * the host's CallBackListener. onCreateView needs all three, since it calls onChangeView(1) and
 * embeds the account in the tip. Every edit re-runs refreshNextButton, and onClick checks the 6 to
 * 20 length rule again before sending. A result code of 10000 replaces this screen with the
 * account login screen for the same account.
 */
package com.dalvadex.login.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.PasswordEditText;
import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;
import com.dalvadex.common.util.WebJsBridge;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

public class ChangePwd2Fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onAttach and used for toasts, drawables and analytics, so those calls need the
     * fragment to be attached.
     */
    private Activity mActivity;
    private View view;
    private TextView tipsView;
    private Button nextButton;
    private PasswordEditText passwordField;
    private String account;
    private String token;
    private CallBackListener callbackListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Account and token travel in the arguments bundle, which Android restores when it recreates
     * the fragment.
     */
    public static ChangePwd2Fragment newInstance(String account, String token) {
        ChangePwd2Fragment mFragment = new ChangePwd2Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        bundle.putString("token", token);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance. Without arguments, getArguments()
        // returns null and the next line throws.
        Bundle bundle = getArguments();
        account = bundle.getString("account");
        token = bundle.getString("token");
        // onCreateView calls this listener straight away, so the host activity must supply a
        // CallBackListener.
        callbackListener = getActivityCallback(CallBackListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_change_pwd_2_fragment", mContext), container, false);
        callbackListener.onChangeView(1);
        nextButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_next", mContext));
        nextButton.setOnClickListener(this);
        passwordField = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
        tipsView = (TextView) view.findViewById(WebDialog.getId("dalvadex_textview_tips", mContext));

        // The tip reads "Please set the password for account X", with X shown in colour once
        // Html.fromHtml parses the font tag.
        String tips = "请设置账号 <font color='#00a0e9'>" + account + "</font> 的密码。";
        tipsView.setText(Html.fromHtml(tips));
        passwordField.setHint("6-20位数字字母组合");
        // Each text change re-evaluates the button. The direct call below sets the starting state
        // for the empty field.
        passwordField.setEditTextChangedListener(new EditTextChangedListener() {
            @Override
            public void onEditTextChanged() {
                refreshNextButton();
            }
        });
        refreshNextButton();
        return view;
    }

    private void initView(View view) {
        callbackListener.onChangeView(1);
        nextButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_next", mContext));
        nextButton.setOnClickListener(this);
        passwordField = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
        tipsView = (TextView) view.findViewById(WebDialog.getId("dalvadex_textview_tips", mContext));

        String tips = "请设置账号 <font color='#00a0e9'>" + account + "</font> 的密码。";
        tipsView.setText(Html.fromHtml(tips));
        passwordField.setHint("6-20位数字字母组合");
        passwordField.setEditTextChangedListener(new EditTextChangedListener() {
            @Override
            public void onEditTextChanged() {
                refreshNextButton();
            }
        });
        refreshNextButton();
    }


    /**
     * The button is enabled from 6 trimmed characters upward with no upper bound here. For
     * example, 25 characters enable it, and onClick then rejects the input. The disabled state
     * both blocks clicks and swaps in the "fail" background.
     */
    final void refreshNextButton() {
        String pwd = passwordField.getText().toString().trim();
        Log.d("pwd:"+pwd.length());
        if (passwordField.getText().toString().trim().length() >= 6) {
            nextButton.setClickable(true);
            nextButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));
        } else {
            nextButton.setClickable(false);
            nextButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The pg_forget2 page view is recorded on every resume, not only the first.
        AnalysisUtils.getInstance("pg_forget2", "").trackPage(mActivity);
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == WebDialog.getId("dalvadex_btn_next", mContext)) {
            final String pwd = passwordField.getText().toString().trim();
            // The value is trimmed first, so "  abc123  " counts as 6 and passes. "abc12" (5) or
            // any 21-character value shows the rule toast and stops.
            if (pwd.length() < 6 || pwd.length() > 20) {
                DHUIHelper.ShowToast(mActivity, "请输入6-20位数字字母登录密码，区分大小写，不允许特殊字符。");
                return;
            }
            // The debounce runs after validation, so invalid input still always gets its toast.
            if (WebJsBridge.isFastClick(v)) {
                Log.d("重复提交");
                return;
            }

            // The button event is tracked only after validation and the debounce both pass.
            AnalysisUtils.getInstance("pg_forget2", "btn_newpassword", "").trackButton(mActivity);
            if (TextUtils.isEmpty(pwd)) {
                DHUIHelper.ShowToast(mActivity, "密码不能为空");
            } else {
                // Sends the trimmed password together with the account and the token from the
                // arguments.
                LoginApi.getInstance().resetPassword(mActivity, account, pwd, token,new MessageListener() {
                    @Override
                    public void onSuccess(int code, String msg) {
                        DHUIHelper.ShowToast(mActivity, msg);
                        // Only code 10000 moves on. Any other code only shows msg and stays on
                        // this screen, as onFail does.
                        if (code == 10000) {
                            // On success the login screen opens prefilled with the same account,
                            // ready for the new password.
                            callbackListener.onReplaceFragment(AccountLoginFragment.newInstance(account), true);
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        DHUIHelper.ShowToast(mActivity, msg);
                    }
                });
            }

        } else if (id == WebDialog.getId("dalvadex_phone_login_btn", mContext)) {//手机号登录
        }
    }




}
