/*
 * Hosts the login flow in a transparent floating window and picks its first screen from static
 * flags set by login, quickLogin or link. The choices are the history list, quick login, or the
 * phone form, which also handles linking. Fragments call back through CallBackListener to swap
 * screens, resize the window or close it. Their LoginListener and LinkListener calls are forwarded
 * to the listeners stored by the static entry points. All launch state is static, so each entry
 * point sets it before startActivity, and a later launch replaces the listeners stored by an
 * earlier one.
 */
package com.dalvadex.login.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dh.logsdk.log.Log;
import com.dh.platform.entities.AccountBean;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.base.BaseTransparentActivity;
import com.dalvadex.login.channel.qq.QQApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.ui.quick.QuickLoginFragment;

import java.util.ArrayList;

public class PhoneLoginActivity  extends BaseTransparentActivity implements CallBackListener
        , LinkListener, LoginListener {

    /**
     * Static so that launching code can store them before the activity instance exists; onCreate,
     * onFinish and the forwarders read them.
     */
    private static LoginListener loginListener;
    private static LinkListener linkListener;
    private static ArrayList<AccountBean> accountList;
    /**
     * Set to true only by link and reset to false in onFinish.
     */
    private static boolean isLinking = false;
    private static boolean isHistoryLogin = false;
    private static boolean isQuickLogin = false;
    private static String linkAccountId = "";
    private static String token = "";
    /**
     * Size preset read by getFloatWindowScale. It starts at 1 and changes through onChangeView.
     */
    private int viewSize = 1;


    public static void login(Context context, boolean isHistoryLogin, LoginListener listener) {
        PhoneLoginActivity.loginListener = listener;
        PhoneLoginActivity.isHistoryLogin = isHistoryLogin;
        PhoneLoginActivity.isQuickLogin = false;
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void quickLogin(Context context, LoginListener listener) {
        PhoneLoginActivity.loginListener = listener;
        PhoneLoginActivity.isQuickLogin = true;
        PhoneLoginActivity.isHistoryLogin = false;
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void link(Context context, String account, String token, ArrayList<AccountBean> list, LinkListener listener) {
        PhoneLoginActivity.linkListener = listener;
        PhoneLoginActivity.isLinking = true;
        PhoneLoginActivity.isQuickLogin = false;
        PhoneLoginActivity.isHistoryLogin = false;
        PhoneLoginActivity.linkAccountId = account;
        PhoneLoginActivity.token = token;
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        // Unlike login and quickLogin, link sets no FLAG_ACTIVITY_NEW_TASK, so the context passed
        // here needs to be an Activity.
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history flag is checked first and then quick login. The phone form is the fallback
        // and receives the link account and token.
        if (isHistoryLogin) {
            HistoricalAccountFragment mFragment = HistoricalAccountFragment.newInstance();
            addFragment(mFragment,false);
        } else if(isQuickLogin){
            QuickLoginFragment mFragment = QuickLoginFragment.newInstance();
            addFragment(mFragment,false);
        } else {
            PhoneLoginFragment mFragment = PhoneLoginFragment.newInstance(isLinking,linkAccountId,token);
            addFragment(mFragment,false);
        }
        hideBackButton();
    }
    @Override
    public void onFinish(boolean isCancel){
        Log.d("onFinish");
        // A cancel is reported only when isCancel is true. It goes to the link listener while
        // linking and to the login listener otherwise; e.g. onFinish(true) during a link calls
        // only linkListener.onCancel. isLinking is then cleared before finish.
        if (loginListener != null && isCancel && !isLinking) {
            loginListener.onLoginCancel();
        }
        if (linkListener != null && isCancel && isLinking) {
            linkListener.onCancel();
        }
        isLinking = false;
        finish();
    }

    public void onAddFragment(BaseFragment fragment) {
        addFragment(fragment,true);
    }

    public void onReplaceFragment(BaseFragment fragment){

    }

    @Override
    public void getFloatWindowScale(WindowScale windowScale) {
        // Two size presets. Any other viewSize leaves windowScale as it was passed in.
        if(viewSize == 1){
            Log.d("use viewSize 1");
            windowScale.landscapeWidthScale = 0.515625f;
            windowScale.landscapeHeightScale = 0.8611111f;
            windowScale.portraitWidthScale = 0.9166667f;
            windowScale.portraitHeightScale = 0.4843750f;
        }else if(viewSize == 2){
            Log.d("use viewSize 2");
            windowScale.landscapeWidthScale = 0.515625f;
            windowScale.landscapeHeightScale = 0.39814815f;
            windowScale.portraitWidthScale = 0.9166667f;
            windowScale.portraitHeightScale = 0.22395833f;
        }
    }

    /**
     * The body is empty, so the system back key does nothing here; screens go back through
     * onBackPress.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onBackPress(){
        // Runs the default back handling that the empty onBackPressed above leaves out.
        super.onBackPressed();
    }
    @Override
    public void onAddFragment(BaseFragment fragment,boolean addToBackStack){
        addFragment(fragment,addToBackStack);
    }
    @Override
    public void onReplaceFragment(BaseFragment fragment,boolean addToBackStack){
        replaceFragment(fragment,addToBackStack);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to QQApi only after it is initialised; otherwise it logs and
        // drops them.
        if(QQApi.getInstance().isInited()) {
            QQApi.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }else{
            Log.d("未配置qq跳过");
        }
    }


    /**
     * Each LoginListener call from a fragment goes to the caller's listener and is dropped when
     * none was stored.
     */
    @Override
    public void onLoginSuccess(String loginData) {
        Log.d("call onLoginSuccess");
        if (loginListener != null) loginListener.onLoginSuccess(loginData);
    }

    @Override
    public void onLoginFail(String msg) {
        Log.d("call onLoginFail");
        if (loginListener != null) loginListener.onLoginFail(msg);
    }

    @Override
    public void onLoginCancel() {
        Log.d("call onLoginCancel");
        if (loginListener != null) loginListener.onLoginCancel();
    }

    @Override
    public void onLogoutSuccess() {
        Log.d("call onLogoutSuccess");
        if (loginListener != null) loginListener.onLogoutSuccess();
    }

    /**
     * Each LinkListener call is forwarded the same way to the stored link listener.
     */
    @Override
    public void onSuccess(String loginData) {
        if (linkListener != null) {
            linkListener.onSuccess(loginData);
        }
    }

    @Override
    public void onFail(String msg) {
        if (linkListener != null) {
            linkListener.onFail(msg);
        }
    }

    @Override
    public void onCancel() {
        if (linkListener != null) {
            linkListener.onCancel();
        }
    }

    @Override
    public void onChangeView(int viewSize) {
        Log.d("onChangeView");
        // Stores the requested size for getFloatWindowScale before changeView runs.
        this.viewSize = viewSize;
        changeView(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("onConfigurationChanged");
    }

}
