/*
 * Shows the one-tap carrier login screen. It fills in the operator name and the masked phone
 * number from the ShanyanApi singleton, and builds an HTML agreement line with the Shanyan
 * protocol link plus two links from UserAgreedUtils. The host activity supplies a CallBackListener
 * and a LoginListener, which are fetched in onCreate and used by the click handler. Tapping
 * "change" swaps in PhoneLoginFragment. Tapping login requires the agreement box to be checked,
 * then runs ShanyanApi.doLogin behind a loading dialog and routes the outcome to the host
 * listeners.
 */
package com.dalvadex.login.ui.quick;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dh.framework.manager.CacheManager;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.channel.shanyan.ShanyanApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.ui.phone.PhoneLoginFragment;
import com.dalvadex.pay.ui.WebDialog;

public class QuickLoginFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Obtained from the host in onCreate, so onClick and the login callbacks depend on onCreate
     * having run before any tap.
     */
    private CallBackListener callbackListener;
    private LoginListener loginListener;

    private TextView telecomView;

    private TextView phoneNumberView;

    private Button loginButton;
    /**
     * Package-private because onClick reads its checked state before starting login.
     */
    AgreementTextView agreementView;

    /**
     * Takes no parameters, and the arguments Bundle is attached empty.
     */
    public static QuickLoginFragment newInstance(){
        QuickLoginFragment mFragment = new QuickLoginFragment();
        Bundle bundle = new Bundle();
        mFragment.setArguments(bundle);
        return mFragment;
    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both listeners are used later without null checks, so the host activity must provide
        // them here.
        callbackListener = getActivityCallback(CallBackListener.class);
        loginListener = getActivityCallback(LoginListener.class);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView");
        // The layout and view ids are resolved by resource name through WebDialog helpers with
        // mContext, not through generated R constants.
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_quick_login_fragment",mContext), container, false);
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_change",mContext)).setOnClickListener(this);
        telecomView = view.findViewById(WebDialog.getId("dalvadex_quick_telecom",mContext));
        // Read once while the view is built, so the operator and number show the ShanyanApi values
        // from that moment.
        telecomView.setText(ShanyanApi.getInstance().getTelecom());

        phoneNumberView = view.findViewById(WebDialog.getId("dalvadex_quick_phonenum",mContext));
        phoneNumberView.setText(ShanyanApi.getInstance().getNumber());

        loginButton = view.findViewById(WebDialog.getId("dalvadex_btn_login",mContext));
        // The fragment is the click listener for both the change link and the login button, and
        // onClick tells them apart by id.
        loginButton.setOnClickListener(this);

        agreementView = view.findViewById(WebDialog.getId("dalvadex_register_atv",mContext));
        //闪验登录添加隐私条款链接地址,并且在本界面勾选同意才能点击登录
        String shanYantip = "<a href=\"" + ShanyanApi.getInstance().getProtocolUrl() + "\"><b>《"+ ShanyanApi.getInstance().getProtocolName() + "》</b></a>";
        // For a protocol named N at URL U, the text becomes "我已阅读并同意" followed by a bold link 《N》
        // to U, then the first UserAgreedUtils link, "、", and the second link.
        String s = "我已阅读并同意" + shanYantip
                + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "、"
                + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1);
        agreementView.setText(s);
        // Any link in the agreement text opens through agreementView.showPage with the host
        // activity, instead of leaving the screen.
        agreementView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {

            @Override
            public void onLinkClicked(String url) {
                agreementView.showPage(url, mActivity);

            }
        });
        return view;
    }

    /***
     * 初始化视图
     */
    private void initView(View view) {
        // Performs the same binding and agreement-text setup as onCreateView, against a root view
        // supplied by the caller.
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_change",mContext)).setOnClickListener(this);
        telecomView = view.findViewById(WebDialog.getId("dalvadex_quick_telecom",mContext));
        telecomView.setText(ShanyanApi.getInstance().getTelecom());

        phoneNumberView = view.findViewById(WebDialog.getId("dalvadex_quick_phonenum",mContext));
        phoneNumberView.setText(ShanyanApi.getInstance().getNumber());

        loginButton = view.findViewById(WebDialog.getId("dalvadex_btn_login",mContext));
        loginButton.setOnClickListener(this);

        agreementView = view.findViewById(WebDialog.getId("dalvadex_register_atv",mContext));
        //闪验登录添加隐私条款链接地址,并且在本界面勾选同意才能点击登录
        String shanYantip = "<a href=\"" + ShanyanApi.getInstance().getProtocolUrl() + "\"><b>《"+ ShanyanApi.getInstance().getProtocolName() + "》</b></a>";
        String s = "我已阅读并同意" + shanYantip
                + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "、"
                + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1);
        agreementView.setText(s);
        agreementView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {

            @Override
            public void onLinkClicked(String url) {
                agreementView.showPage(url, mActivity);

            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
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
        // Ids are looked up by name again on each click and compared with the clicked view's id.
        if (id == WebDialog.getId("dalvadex_tv_btn_change",mContext)) {
            // Logs the switch event with its event code before the fragment is replaced.
            DHLogger.d("430011::SDK_CLIENT_LOGIN_SY_CHANGE", "401",
                    DHLogJson.Json().log("打开闪验登录界面 "+"切换其他登录方式").toJson());
            // Asks the host to replace this screen with a PhoneLoginFragment, passing false and
            // two empty strings as its arguments.
            callbackListener.onReplaceFragment(PhoneLoginFragment.newInstance(false, "", ""), true);
        } else if (id == WebDialog.getId("dalvadex_btn_login",mContext)) {
            // Login starts only while the agreement box is checked; otherwise the agreement dialog
            // is shown, anchored at the tapped button.
            if (agreementView.isChecked()) {
                // A new loading dialog is created for each tap and captured by the listener below.
                // The success, fail and cancel paths each dismiss it, but onLogoutSuccess does
                // not.
                LoadingDialog dialog = new LoadingDialog(mActivity);
                dialog.showDialog();
                ShanyanApi.getInstance().doLogin(mActivity, new LoginListener() {
                    @Override
                    public void onLogoutSuccess() {
                    }
                    @Override
                    public void onLoginSuccess(String loginData) {
                        // The cached Shanyan channel id is copied into "login_channelId" before
                        // the login data is passed to LoginApi.handleLoginResult.
                        CacheManager.put("login_channelId", CacheManager.getString("shanyan_channelId"));
                        LoginApi.getInstance().handleLoginResult(mActivity, loginData, loginListener);
                        dialog.dismissDialog();
                        // After a successful login, the host is asked to finish with fromUser
                        // false.
                        callbackListener.onFinish(false);
                    }
                    @Override
                    public void onLoginFail(String msg) {
                        // On success the dialog is dismissed after the result is handed to
                        // handleLoginResult; on failure and cancel it is dismissed before forwarding.
                        dialog.dismissDialog();
                        loginListener.onLoginFail(msg);
                    }
                    @Override
                    public void onLoginCancel() {
                        dialog.dismissDialog();
                        loginListener.onLoginCancel();
                    }
                });
            }else{
                agreementView.showDialog(v, mActivity);
            }
        }
    }
}
