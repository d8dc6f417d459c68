/*
 * First step of a password change: the user enters a phone number or email, prefilled from the
 * argument, and the next button runs a captcha check and then requests a verification code of type
 * "chpwd". A result code of 10000 moves on to ChaptchaLoginFragment with the account, the server
 * message and "chpwd". Any other code reveals a notice that links to a page on the passport host.
 * onCreate has to run before onCreateView because it sets both the account and callbackListener.
 * Edits in the account field re-run refreshNextButton, which enables the button from 3 trimmed
 * characters.
 */
package com.dalvadex.login.ui.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.server.DHUrl;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AccountEditText;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.ui.protocol.ProtocolWebActivity;
import com.dalvadex.pay.ui.WebDialog;

public class ChangePwdFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private Button nextButton;
    private AccountEditText accountField;
    CallBackListener callbackListener;
    /**
     * Starts as "" but onCreate overwrites it from the arguments, which gives null if the bundle
     * lacks the key.
     */
    private String account = "";
    /**
     * Read from inside the asynchronous code callback, which checks it for null before use.
     */
    AgreementTextView agreementView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    public static ChangePwdFragment newInstance(String account) {
        ChangePwdFragment mFragment = new ChangePwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes construction through newInstance. A fragment without arguments fails here with a
        // null bundle.
        Bundle bundle = getArguments();
        account = bundle.getString("account");
        callbackListener = getActivityCallback(CallBackListener.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_change_pwd_1_fragment", mContext), container, false);
        callbackListener.onChangeView(1);
        nextButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_next", mContext));
        nextButton.setOnClickListener(this);
        accountField = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
        // The field is prefilled before the change listener is attached, so the explicit
        // refreshNextButton call at the end sets the button's first state.
        accountField.setText(account);
        accountField.setHint("请使用手机号或邮箱");
        accountField.setEditTextChangedListener(new EditTextChangedListener() {
            @Override
            public void onEditTextChanged() {
                refreshNextButton();
            }
        });

        agreementView = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_register_atv", mContext));
        // If the lookup yields null, Java string concatenation writes "null" into both the link
        // target and its label.
        String passportHost = DHUrl.queryUrl(mContext, "passportHost", null);

        // The notice reads "This account has no bound phone; go to H to change it". For a host H,
        // the href is H + "/wap/index.aspx" and the bold label is just H.
        final String mHtml = "当前账号并没有绑定手机，请前往 <a href=\"" + passportHost+"/wap/index.aspx" + "\"><b>" + passportHost +"</b></a> ，进行相关修改！";
        // Grey body text and an orange link, with the checkbox hidden because the widget is used
        // here only as a notice.
        agreementView.setTextColor("#808080");
        agreementView.setClickTextColor("#f68900");
        agreementView.hideCheckBox();
        agreementView.setText(mHtml);
        // Link taps are routed to openUrl instead of the widget's own handling.
        agreementView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {

            @Override
            public void onLinkClicked(String url) {
                openUrl(mContext, url);
            }
        });

        refreshNextButton();

        return view;
    }

    private void initView(View view) {
        callbackListener.onChangeView(1);
        nextButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_next", mContext));
        nextButton.setOnClickListener(this);
        accountField = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
        accountField.setText(account);
        accountField.setHint("请使用手机号或邮箱");
        accountField.setEditTextChangedListener(new EditTextChangedListener() {
            @Override
            public void onEditTextChanged() {
                refreshNextButton();
            }
        });

        agreementView = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_register_atv", mContext));
        String passportHost = DHUrl.queryUrl(mContext, "passportHost", null);

        final String mHtml = "当前账号并没有绑定手机，请前往 <a href=\"" + passportHost+"/wap/index.aspx" + "\"><b>" + passportHost +"</b></a> ，进行相关修改！";
        agreementView.setTextColor("#808080");
        agreementView.setClickTextColor("#f68900");
        agreementView.hideCheckBox();
        agreementView.setText(mHtml);
        agreementView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {

            @Override
            public void onLinkClicked(String url) {
                openUrl(mContext, url);
            }
        });

        refreshNextButton();


    }

    // Opens the link in an external browser, falling back to the in-app web page when none is available
    private static void openUrl(Context mContext, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when nothing can open the URL.
        if(intent.resolveActivity(mContext.getPackageManager()) != null){
            // Resolved a second time only to log the handling class name.
            ComponentName componentName = intent.resolveActivity(mContext.getPackageManager());
            Log.d("jdoe = "+componentName.getClassName());
            // The chooser, titled "Please choose a browser", lets the user pick an app on every
            // tap rather than using a default.
            mContext.startActivity(Intent.createChooser(intent, "请选择浏览器"));

        }else{
            ProtocolWebActivity.jumpToProtocol(mContext, "", url);
        }



    }

    /**
     * Enables the button from 3 trimmed characters, for example "ab" stays disabled and "abc"
     * enables it. The phone or email format is not checked here.
     */
    final void refreshNextButton() {
        if (accountField.getText().toString().trim().length() >= 3) {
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
        // Records the pg_forget1 page view on every resume.
        AnalysisUtils.getInstance("pg_forget1", "").trackPage(mActivity);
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
            final String phoneNum = accountField.getText().toString().trim();

            if (phoneNum.length() == 0) {
                DHUIHelper.ShowToast(mActivity, "账号或者手机号不能为空");
            } else {

                // The code request runs only inside the captcha callback's onSuccess, whatever
                // code it carries. A captcha failure shows its message and sends nothing.
                LoginApi.getInstance().checkCaptcha(mContext, new MessageListener() {

                    @Override
                    public void onSuccess(int code, String msg) {

                        AnalysisUtils.getInstance("pg_forget1", "btn_forget_next", "").trackButton(mActivity);
                        // The loading dialog covers the pending request and is dismissed in both
                        // callbacks before anything else runs.
                        final LoadingDialog dialog = new LoadingDialog(mActivity);
                        dialog.showDialog();
                        LoginApi.getInstance().sendPhoneCode(mContext, phoneNum, "chpwd", new MessageListener() {
                            @Override
                            public void onSuccess(int code, String msg) {
                                dialog.dismissDialog();
                                Log.d("code:"+code+"|msg:"+msg);
                                // Besides the account and the "chpwd" type, the next screen
                                // receives the server message passed as msg.
                                if (code == 10000) {
                                    AnalysisUtils.getInstance("pg_forget1", "").trackCode(mActivity, "code_send_modify", 0, "");
                                    callbackListener.onReplaceFragment(ChaptchaLoginFragment.newInstance(phoneNum, msg, "chpwd"), true);
                                }else{
                                    // Send failures are tracked with 1, success with 0. Any
                                    // non-10000 code also makes the passport-host notice visible,
                                    // with its starting visibility coming from the layout.
                                    AnalysisUtils.getInstance("pg_forget1", "").trackCode(mActivity, "code_send_modify", 1, "");
                                    if(agreementView != null)
                                        agreementView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                // Unlike a captcha failure, this path only logs and tracks; it
                                // shows no toast.
                                dialog.dismissDialog();
                                Log.d("msg:"+msg);
                                AnalysisUtils.getInstance("pg_forget1", "").trackCode(mActivity, "code_send_modify", 1, "");
                            }
                        });

                    }

                    @Override
                    public void onFail(String msg) {
                        DHUIHelper.ShowToast(mContext, msg);
                    }
                });

            }

        } else if (id == WebDialog.getId("dalvadex_phone_login_btn", mContext)) {
            // The second button opens ProtocolWebActivity with no extras.
            Intent intent = new Intent(mContext, ProtocolWebActivity.class);
            mContext.startActivity(intent);
        }
    }




}
