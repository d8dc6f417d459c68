/*
 * Singleton entry point that the game drives for init, login, account linking, payment and
 * lifecycle hooks. init configures URLs, the login API, analytics and the QQ, WeChat and optional
 * flash-login and TapTap channels, and skips setup while isInit is true until onDestroy clears it.
 * login may show an underage notice first; doLogin then picks the login UI, a cached-token login
 * or a guest sign-in. Network replies go through LoginCallback or GuestLoginCallback to
 * LoginApi.handleLoginResult and the game's LoginListener. The static loginRequired flag forces
 * the login UI on the next attempt, and link lets a guest account bind channels after querying
 * those already bound.
 */
package com.dalvadex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.AccountBean;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.util.CacheConfig;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.api.IndulgeChecker;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.channel.qq.QQApi;
import com.dalvadex.login.channel.shanyan.ShanyanApi;
import com.dalvadex.login.channel.taptap.TapApi;
import com.dalvadex.login.channel.wechat.WechatApi;
import com.dalvadex.login.common.db.UserInfoDao;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.dialog.UnderageTipsDialog;
import com.dalvadex.login.dialog.WelcomeDialog;
import com.dalvadex.login.ui.phone.PhoneLoginActivity;
import com.dalvadex.pay.DHPaySDKHelper;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DALVADEXPlatform extends BaseDALVADEXPlatform {
    /**
     * Created eagerly; with the private constructor, getInstance always returns this one object.
     */
    private static DALVADEXPlatform instance = new DALVADEXPlatform();
    /**
     * Static guard set at the end of init and cleared in onDestroy; while it is true, init only
     * runs check and updates mActivity.
     */
    private static boolean isInit;
    public IDHSDKCallback mDalvadexCallback;
    /**
     * When true, doLogin goes straight to the login UI instead of trying the cached login or guest
     * sign-in. It is set by logout, the wrapped listener's onLoginFail and a guest reply of 11007,
     * and cleared by the wrapped onLoginSuccess.
     */
    static boolean loginRequired;
    /**
     * Set when showLoginUi opens the history-account list, so the next wrapped success validates
     * the token through loginWithResult instead of forwarding the data; it is cleared after each
     * wrapped success.
     */
    private boolean listLoginPending;
    /**
     * Activity from the latest init, login or pay call; the later asynchronous steps and the HTTP
     * callbacks read it.
     */
    Activity mActivity;

    /**
     * The game's listener stored by login; doLogin, guestLogin and the HTTP callbacks dereference
     * it, so login must run before them.
     */
    LoginListener loginListener;
    /**
     * Set only by the flash-login init callback. It stays false when that channel is disabled,
     * which makes showLoginUi use the list screens.
     */
    private boolean shanyanInitialized;

    private DALVADEXPlatform() {
    }

    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void setDALVADEXCallback(IDHSDKCallback callback) {
        mDalvadexCallback = callback;
    }

    public static DALVADEXPlatform getInstance() {
        return instance;
    }

    /**
     * 【SDK初始化】SDK初始化接口
     *
     * @param activity 游戏主Activity 必传
     */
    @Override
    public void init(final Activity activity) {
        // check runs on every call, before the isInit guard, and mActivity is replaced even on
        // repeated calls.
        check(activity);
        mActivity = activity;
        if (isInit) return;
        UrlConfig.init(activity);
        LoginApi.getInstance().init2(activity);

        AnalysisUtils.getInstance("", "", "").trackInit(activity, "init_launch", 0, "");

        //判断是否声明了快捷登录渠道
        if (CacheConfig.getInstance().isChannelEnabled(activity, "flashlogin")) {
            //初始化闪验
            ShanyanApi.getInstance().init(activity, new MessageListener() {
                @Override
                public void onSuccess(int from, String msg) {
                    shanyanInitialized = true;
                }

                @Override
                public void onFail(String msg) {
                    shanyanInitialized = false;
                    DHLogger.e("000000::SDK_CLIENT_SY_INIT_FAIL", "401", DHLogJson.Json().log("msg:" + msg).toJson());
                }
            });
        }
        // On a first init, QQ and WeChat are always initialised, while TapTap is initialised only
        // when its channel is enabled.
        QQApi.getInstance().init(activity);
        //微信登录
        WechatApi.getInstance().init(activity);
        //判断是否声明了TAPTAP渠道
        if (CacheConfig.getInstance().isChannelEnabled(activity, "taptap")) {
            //初始化Tap渠道
            TapApi.getInstance().init(activity);
        }

        // Set last, so an exception in any earlier step leaves the guard false and the next init
        // retries.
        isInit = true;
    }

    public void check(Activity activity){
        TapApi.getInstance().check(activity);
    }

    public void doLogin(final Activity activity){
        // When login is closed, the failure goes to the game's listener directly and bypasses the
        // wrapper, so loginRequired is left unchanged.
        if (!UrlConfig.isLoginOpen()) {
            loginListener.onLoginFail("当前游戏未开放登录");
            return;
        }

        // Wraps the game listener. onLoginSuccess clears loginRequired before handling the event
        // and clears listLoginPending after it; onLoginFail sets loginRequired before forwarding.
        // Logout and cancel are forwarded unchanged.
        LoginListener wrappedListener = new LoginListener() {
            @Override
            public void onLogoutSuccess() {
                Log.d("onLogoutSuccess");
                loginListener.onLogoutSuccess();
            }

            @Override
            public void onLoginSuccess(String data) {
                Log.d("onLoginSuccess");
                loginRequired = false;
                // Unless the destroyedAccount cache value is the empty string, it is reset to
                // "false" after a success, so showLoginUi stops treating the account as destroyed.
                String destroyedAccount = CacheManager.getString("destroyedAccount");
                if(!"".equals(destroyedAccount)){
                    CacheManager.put("destroyedAccount","false");
                }
                LoginReturn loginReturn = DHJsonUtils.fromJson(data, LoginReturn.class);
                // After the history list, the returned login data is validated again through
                // loginWithResult with isAutoLogin false, which means no welcome dialog and a
                // blocking request.
                if (listLoginPending) {
                    loginWithResult(loginReturn, false);
                } else {
                    loginListener.onLoginSuccess(data);
                }
                listLoginPending = false;
            }

            @Override
            public void onLoginFail(String error) {
                Log.d("onLoginFail");
                loginRequired = true;
                loginListener.onLoginFail(error);
            }

            @Override
            public void onLoginCancel() {
                Log.d("onLoginCancel");
                loginListener.onLoginCancel();
            }
        };

        // Order: forced UI, then cached login, then guest sign-in if configured, else the UI. E.g.
        // loginRequired false, no saved result with a timestamp and guest-first off leads to
        // showLoginUi. The cached and guest paths report to the game's listener through their HTTP
        // callbacks, not through this wrapper.
        if(loginRequired){
            showLoginUi(wrappedListener);
        }else{
            if (!tryLocalLogin()) {
                if (UrlConfig.isGuestFirstLogin()) {
                    guestLogin();
                } else {
                    showLoginUi(wrappedListener);
                }
            }
        }
    }

    @Override
    public void login(final Activity activity, final LoginListener loginListener) {
        this.mActivity = activity;
        this.loginListener = loginListener;
        Log.d("login mLoginListener:"+this.loginListener.toString());
        // With a notice URL configured, doLogin runs only after the underage dialog reports
        // success; otherwise it runs at once.
        if (!TextUtils.isEmpty(UrlConfig.getNoticeUrl(mActivity))) {
            UnderageTipsDialog underageTipsDialog = UnderageTipsDialog.newInstance(UrlConfig.getNoticeUrl(mActivity));
            underageTipsDialog.setDialogCallBack(new UnderageTipsDialog.DialogCallBack() {

                @Override
                public void onSuccess() {
                    doLogin(mActivity);
                }
            });
            underageTipsDialog.showDialog(mActivity, "UnderageTipsDialog");
        }else {
            doLogin(mActivity);
        }


    }

    /**
     * 【支付】调用支付
     *
     * @param payInfo    商品数据 必传
     */
    @Override
    public void pay(final Activity activity, final PayListening payListener, final PayInfo payInfo) {
        this.mActivity = activity;
        // Only records the activity; the payment flow and its result reporting belong to
        // DHPaySDKHelper.
        DHPaySDKHelper.getInstance().OpenPay(activity, payListener, payInfo);
    }

    /**
     * 【注销】注销接口 可用于切换角色
     *
     * @param activity
     */
    @Override
    public void logout(Activity activity) {
        Log.d("logout");
        // Forces the login UI on the next doLogin, so the cached token is not reused
        // automatically. The game's listener is notified only if login has stored one.
        loginRequired = true;
        if (loginListener != null) {
            loginListener.onLogoutSuccess();
        }

        IndulgeChecker.getInstance().stopHeartbeat();

        // Anti-addiction is left only when the TapTap SDK was initialised.
        if (TapApi.getInstance().isInited()) {
            AntiAddictionUIKit.leaveGame();
            Log.d("AntiAddictionUIKit.leaveGame()");
        }
    }

    /**
     * Returns null when nothing is saved; otherwise it returns the saved JSON parsed as a
     * LoginReturn.
     */
    private static LoginReturn getLocalLoginResult(Activity activity) {
        String savedString = LoginApi.getInstance().queryLoginResult(activity);
        if (!DHTextUtils.isEmpty(savedString)) {
            return DHJsonUtils.fromJson(savedString, LoginReturn.class);
        }
        return null;
    }

    /**
     * loginReturn must be non-null. isAutoLogin true shows the welcome dialog with the shown
     * account name and passes isBlock false to LoginCallback; false skips the dialog and passes
     * isBlock true. E.g. tryLocalLogin uses true, and a history-list success uses false.
     */
    private void loginWithResult(LoginReturn loginReturn, boolean isAutoLogin) {
        Log.d("account:"+loginReturn.getShowAccount());
        if (isAutoLogin) {
            final WelcomeDialog welcomeDialog = WelcomeDialog.newInstance(loginReturn.getShowAccount(), "");
            welcomeDialog.setDialogCallBack(new WelcomeDialog.DialogCallBack() {
                @Override
                public void onShowComplete() {
                }
            });
            welcomeDialog.showDialog(mActivity, "autoLogin");
        }
        // The cached account id and token are sent for validation; LoginCallback keeps loginReturn
        // so it can substitute its account id on resultCode 11006.
        LoginApi.getInstance().validateToken(mActivity,
                loginReturn.getAccountid(), loginReturn.getToken(), new LoginCallback(this, mActivity, !isAutoLogin, loginReturn));
    }

    private boolean tryLocalLogin() {
        Log.d("localLogin");
        // The login is tracked on every attempt, including attempts that return false.
        AnalysisUtils.getInstance().trackLogin(mActivity);
        LoginReturn result = getLocalLoginResult(mActivity);
        // A saved result without a timestamp counts as no local login. True means validation has
        // started, not that login succeeded.
        if (result != null && !DHTextUtils.isEmpty(result.getTimestamp())) {
            loginWithResult(result, true);
            return true;
        }
        return false;
    }

    private void guestLogin() {
        Log.d("guestLogin mLoginListener:"+loginListener.toString());
        AnalysisUtils.getInstance().trackLogin(mActivity, "guest");
        // The reply, including the forced-login code 11007, is handled by GuestLoginCallback.
        LoginApi.getInstance().domesticGuestSignin(mActivity, new GuestLoginCallback(this, mActivity));
    }

    private void showLoginUi(LoginListener listener) {
        //读取历史账号信息
        ArrayList<UserInfo> userInfos = (ArrayList<UserInfo>) UserInfoDao.getInstance().find(mActivity);
        // The quick or list screens open when there is no history, or one entry with loginRequired
        // set; otherwise the history list opens. E.g. zero entries with flash login ready opens
        // quickLogin, while three entries opens login(..., true) and sets listLoginPending.
        if (userInfos == null || userInfos.size() == 0 || (userInfos.size() == 1 && loginRequired)) {
            Log.d("size:" + (userInfos == null ? 0 : userInfos.size()) + ",isInitShanyan:" + shanyanInitialized);
            if (shanyanInitialized) {
                //展示闪验的界面
                DHLogger.d("430010::SDK_CLIENT_LOGIN_SY", "401", DHLogJson.Json().log("打开闪验登录界面").toJson());
                PhoneLoginActivity.quickLogin(mActivity, listener);
            } else {
                //展示列表登录界面
                DHLogger.d("430020::SDK_CLIENT_LOGIN_LB", "401", DHLogJson.Json().log("打开列表登录界面").toJson());
                // A single entry can reach this point only with loginRequired set; login then
                // receives true unless the destroyedAccount cache holds "true".
                if (userInfos != null && userInfos.size() == 1) {
                    Log.d("历史登录");
                    boolean destroyedAccount = "true".equals(CacheManager.getString("destroyedAccount"));
                    Log.d("check destroyAccount cache: " + destroyedAccount);
                    if (destroyedAccount) {
                        Log.d("注销账号首次登录");
                        PhoneLoginActivity.login(mActivity, false, listener);
                    } else {
                        PhoneLoginActivity.login(mActivity, true, listener);
                    }
                } else {
                    Log.d("列表登录");
                    PhoneLoginActivity.login(mActivity, false, listener);
                }
            }
        } else {
            Log.d("历史账号登录");
            // Marks the pending list login so the wrapped success revalidates through
            // loginWithResult.
            listLoginPending = true;
            PhoneLoginActivity.login(mActivity, true, listener);
        }
    }

    @Override
    public void link(Activity activity, LinkListener listener) {
        // Reads the saved login through mActivity, not the activity argument, so init or login
        // must have set it.
        final LoginReturn result = getLocalLoginResult(mActivity);

        // Without a saved login, or for a non-guest account, only a toast is shown and listener
        // gets no callback.
        if (result == null) {
            Log.d("未登录无法绑定");
            DHUIHelper.ShowToast(activity, "无法绑定");
        } else {
            if (result.isGuest()) {
                Activity mActivity = this.mActivity;//游客直接绑定
                LinkListener channelListener = new LinkListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFail(String msg) {
                        // listener may be null; each forward checks it.
                        if(listener != null)
                            listener.onFail(msg);
                    }

                    @Override
                    public void onSuccess(String datum) {
                        final ArrayList<AccountBean> bindChannel = new ArrayList<>();
                        // An empty or literal "null" datum gives an empty list. A parse error
                        // stops filling the list at the failing item, and the link UI still opens
                        // with what was read. E.g. a two-object array yields two AccountBeans.
                        if (!TextUtils.isEmpty(datum) && !"null".equals(datum)) {
                            try {
                                JSONArray arr = new JSONArray(datum);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    AccountBean b = new AccountBean();
                                    b.account = item.optString("account");
                                    b.accountid = item.optString("accountid");
                                    b.channel = item.optString("channel");
                                    bindChannel.add(b);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d("loginData:"+datum);
                        Log.d("accountId:"+result.getAccountid());
                        // Opens the link UI with the cached account id, token and bound channels;
                        // its outcome goes to the game's listener.
                        PhoneLoginActivity.link(DALVADEXPlatform.this.mActivity, result.getAccountid(), result.getToken(), bindChannel, new LinkListener() {
                            @Override
                            public void onCancel() {
                                if(listener != null)
                                    listener.onCancel();
                            }

                            @Override
                            public void onFail(String msg) {
                                if(listener != null)
                                    listener.onFail(msg);
                            }

                            @Override
                            public void onSuccess(String datum) {
                                if(listener != null)
                                    listener.onSuccess(datum);
                            }
                        });
                    }
                };
                requestBindChannels(mActivity, result, channelListener);
            } else {
                Log.d("当前账号不是游客账号无法绑定");
                DHUIHelper.ShowToast(activity, "当前账号不是游客账号无法绑定");
            }
        }
    }


    private void requestBindChannels(Activity activity, LoginReturn result, LinkListener listener) {
        // A null result sends nothing, so the listener is never called.
        if (result != null) {
            String accountId = result.getAccountid();
            String token = result.getToken();
            // mActivity is the HTTP context, and activity receives the 20001 toast.
            BindChannelCallback responseHandler = new BindChannelCallback(this, mActivity, listener, activity);
            String url = UrlConfig.getLoginUrl(activity) + "/Native/AjaxQuickLoginSDK.ashx";
            ConcurrentHashMap<String, String> paramsObj = new ConcurrentHashMap<>();
            paramsObj.put("action", "getbindchannel");
            paramsObj.put("appid", LoginApi.getAppId(activity));
            paramsObj.put("guestid", accountId);
            paramsObj.put("token", token);
            DHHttpUtils.post(activity, url, paramsObj, responseHandler);
        }
    }


    @Override
    public void onCreate(Activity activity) {
        Log.d("DALVADEX onCreate");
    }

    @Override
    public void onResume(Activity activity) {
        Log.d("DALVADEX onResume");
        // LoginApi.init2 is rerun on every resume.
        LoginApi.getInstance().init2(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.d("DALVADEX onDestroy");
        IndulgeChecker.getInstance().stopHeartbeat();
        // Clearing isInit makes the next init repeat the full channel setup.
        isInit = false;

        if (TapApi.getInstance().isInited()) {
            AntiAddictionUIKit.leaveGame();
            Log.d("AntiAddictionUIKit.leaveGame()");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("DALVADEX onActivityResult");
        // Results are forwarded only when the QQ SDK was initialised.
        if(QQApi.getInstance().isInited()){
            QQApi.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }else{
            Log.d("未配置QQ");
        }
    }
}
