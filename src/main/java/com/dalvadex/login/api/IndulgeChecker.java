/*
 * Decides whether a just-finished login may reach the caller's LoginListener, based on an
 * "indulge" object found under "userinfo" in the login JSON. checkLogin is the entry point.
 * Unauthenticated accounts go through a guest-bind dialog or an ID-card dialog in
 * checkRealNameAuth, which can post to the server and re-enter itself with fresh user data.
 * Authenticated or skipped accounts reach checkIndulges, which either reports success or blocks
 * with a health-tips dialog. No state is kept between calls: every value travels in parameters and
 * closures. Each success path with heartbeatValue 1 also starts the heartbeat.
 */
package com.dalvadex.login.api;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.LoginReturn;
import com.dh.update.DHHeartbeatManager;
import com.dalvadex.DHSDKAPI;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.dialog.Dialog;
import com.dalvadex.login.dialog.HealthGameTipsDialog;
import com.dalvadex.login.dialog.IdcardDialog;
import com.dalvadex.sdk.DALVADEXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

public final class IndulgeChecker  {
    /**
     * Eagerly created singleton; the class has no other fields, so concurrent checks cannot
     * interfere through instance state.
     */
    private static IndulgeChecker instance = new IndulgeChecker();

    private IndulgeChecker() {
    }

    public static IndulgeChecker getInstance() {
        return instance;
    }

    private static Activity getActivity() {
        return DALVADEXPlatform.getInstance().getActivity();
    }

    /**
     * Only called after onLoginSuccess has been reported. Every heartbeat result is forwarded to
     * the platform callback when one is set, and otherwise is only logged.
     */
    private void startHeartbeat(final String datum) {
        DHHeartbeatManager.autoStart(DALVADEXPlatform.getInstance().getActivity(), datum, new IDHSDKCallback() {
            public final void onDALVADEXResult(int
                                                    returnCode, int errorCode, String message) {
                Log.d("心跳:" + message);
                if (DALVADEXPlatform.getInstance().mDalvadexCallback != null) {
                    DALVADEXPlatform.getInstance().mDalvadexCallback.onDALVADEXResult(returnCode, errorCode, message);
                } else {
                    Log.e("mDalvadexCallback is null");
                }
            }
        });
    }



    /**
     * Static, so it can be called without going through getInstance.
     */
    public static void stopHeartbeat(){
        Log.d("stopHeartbeat");
        DHHeartbeatManager.stopHeartbeat();
    }


    /**
     * Fails open: if userinfo or indulge is missing or unparseable, or either level field cannot
     * be read as an int, the login is reported as successful with no dialog and no heartbeat.
     */
    public final void checkLogin(final String datum, final LoginListener loginListener) {
        JSONObject userinfoObj = getUserinfo(datum);
        if (userinfoObj == null) {
            Log.d("跳过防沉迷");
            loginListener.onLoginSuccess(datum);
            return;
        }

        // parseJson cannot return null here, because getUserinfo already parsed the same datum
        // successfully; a missing logintype reads as 0, i.e. not a guest.
        int logintype = parseJson(datum).optInt("logintype");
        Log.d("当前登录类型:" + logintype + (logintype == 10 ? "|游客" : "|其他账号"));

        JSONObject indulge = userinfoObj.optJSONObject("indulge");
        if (indulge == null) {
            Log.d("跳过防沉迷");
            loginListener.onLoginSuccess(datum);
            return;
        }
        int realNameAuthLevel;
        int indulgeLevel;
        // getInt throws when a key is absent or non-numeric, unlike the optInt calls below, so
        // these two fields are the only ones required for the check to run.
        try {
            realNameAuthLevel = indulge.getInt("realNameAuthLevel");
            indulgeLevel = indulge.getInt("indulgeLevel");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("跳过防沉迷");
            loginListener.onLoginSuccess(datum);
            return;
        }

        // optInt falls back to 0. A missing isRealNameAuth therefore means not authenticated, a
        // missing indulge means no anti-addiction limit, and a missing heartbeatValue means no
        // heartbeat.
        int bindphone = indulge.optInt("bindPhone");
        int indulges = indulge.optInt("indulge");
        int isRealNameAuth = indulge.optInt("isRealNameAuth");
        int isAdult = indulge.optInt("isAdult");
        int age = indulge.optInt("age");
        int heartbeatValue = indulge.optInt("heartbeatValue");
        String sdkInfo = indulge.optString("sdkInfo");

        Log.d("indulge values " + bindphone + " " + indulges + " " + heartbeatValue);

        Log.d("realNameAuthLevel:" + realNameAuthLevel + "|indulgeLevel:" + indulgeLevel + "|indulges:" + indulges + "|isRealNameAuth:" + isRealNameAuth + "|isAdult:" + isAdult + "|age:" + age);
        // Any non-zero isRealNameAuth counts as authenticated here, whereas checkRealNameAuth
        // tests for exactly 1.
        if (isRealNameAuth == 0) {
            switch (realNameAuthLevel) {
                // Level 0 means real-name checks are not required; success is reported without
                // consulting the indulge flags at all.
                case 0:
                    if (loginListener != null)
                        loginListener.onLoginSuccess(datum);

                    if (heartbeatValue == 1) {
                        Log.d("dh start heartbeat");
                        startHeartbeat(datum);
                    }
                    break;
                // Levels 1 and 2 both show the guest dialog for logintype 10. The last Dialog
                // argument is true only for level 1, the same flag showGuestDialog calls optional;
                // level 2 decides in the link callbacks whether a failed bind blocks the login.
                case 1:
                case 2:
                    // login type 10 is a guest account
                    if (logintype == 10) {
                        final Activity activity = DALVADEXPlatform.getInstance().getActivity();
                        Log.d("doGuest");
                        Dialog dialog = Dialog.newInstance("提示", "当前账号是游客账号 , 请绑定账号或者切换已实名账号", "切换账号", "绑定账号", realNameAuthLevel == 1);
                        // Button 2 binds the guest account, button 1 switches account, and
                        // dismissing the dialog continues to the anti-addiction check.
                        dialog.setClickListener(new Dialog.ClickListener() {
                            @Override
                            public final void onBtn2Clicked() {
                                DHSDKAPI.getInstance().link(activity, new LinkListener() {
                                    @Override
                                    public final void onSuccess(String loginData) {
                                        Log.d("loginData:" + loginData);
                                        // The bound account's own login data is re-checked, not
                                        // the original guest datum.
                                        checkRealNameAuth(loginData, loginListener);
                                    }

                                    @Override
                                    public final void onFail(String s) {
                                        // For example, realNameAuthLevel 2 with a failed bind ends
                                        // in onLoginFail, while level 1 continues with the guest's
                                        // original indulge values.
                                        if (realNameAuthLevel == 2) {
                                            Log.e("强制实名、阻止登录");
                                            loginListener.onLoginFail("未进行实名");
                                        } else {
                                            Log.e("跳过实名 , 检查防沉迷");
                                            // Posted to the UI thread because checkIndulges may
                                            // create and show a dialog.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public final void onCancel() {
                                        if (realNameAuthLevel == 2) {
                                            Log.e("强制实名、阻止登录");
                                            loginListener.onLoginFail("未进行实名");
                                        } else {
                                            Log.e("跳过实名 , 检查防沉迷");
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public final void onBtn1Clicked() {
                                // Restarts the login flow; this listener does not notify
                                // loginListener itself.
                                DALVADEXPlatform.getInstance().logout(activity);
                                DALVADEXPlatform.getInstance().doLogin(activity);
                            }

                            @Override
                            public final void onCancel() {
                                // Unlike the link fail and cancel paths, this does not look at
                                // realNameAuthLevel.
                                Log.e("跳过实名 , 检查防沉迷");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                                    }
                                });
                            }
                        });
                        dialog.showDialog(DALVADEXPlatform.getInstance().getActivity(), "doguest");
                    } else {
                        // Non-guest accounts go straight to the ID-card dialog.
                        checkRealNameAuth(datum, loginListener);
                    }
                    break;
                default:
                    // An unknown level passes the login through without starting the heartbeat.
                    Log.e("unknow realNameAuthLevel : " + realNameAuthLevel);
                    loginListener.onLoginSuccess(datum);
                    break;
            }

        } else {
            // Already authenticated, so only the anti-addiction limits are checked.
            checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
        }

    }

    /**
     * Builds the same guest dialog and listener wiring as checkLogin's level 1 and 2 branch, with
     * the parsed values passed in; a change to either copy should be mirrored in the other.
     */
    private void showGuestDialog(final String datum, final String sdkInfo, final int indulges, final int indulgeLevel, final int heartbeatValue, final int realNameAuthLevel, final LoginListener loginListener) {
        final Activity activity = DALVADEXPlatform.getInstance().getActivity();
        Log.d("doGuest");
        String title = "提示";
        String content = "当前账号是游客账号 , 请绑定账号或者切换已实名账号";
        String btn1 = "切换账号";
        String btn2 = "绑定账号";
        boolean optional = realNameAuthLevel == 1;
        Dialog dialog = Dialog.newInstance(title, content, btn1, btn2, optional);
        dialog.setClickListener(new Dialog.ClickListener() {
            @Override
            public final void onBtn2Clicked() {
                DHSDKAPI.getInstance().link(activity, new LinkListener() {
                    @Override
                    public final void onSuccess(String loginData) {
                        Log.d("loginData:" + loginData);
                        checkRealNameAuth(loginData, loginListener);
                    }

                    @Override
                    public final void onFail(String s) {
                        if (realNameAuthLevel == 2) {
                            Log.e("强制实名、阻止登录");
                            loginListener.onLoginFail("未进行实名");
                        } else {
                            Log.e("跳过实名 , 检查防沉迷");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onCancel() {
                        if (realNameAuthLevel == 2) {
                            Log.e("强制实名、阻止登录");
                            loginListener.onLoginFail("未进行实名");
                        } else {
                            Log.e("跳过实名 , 检查防沉迷");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public final void onBtn1Clicked() {
                DALVADEXPlatform.getInstance().logout(activity);
                DALVADEXPlatform.getInstance().doLogin(activity);
            }

            @Override
            public final void onCancel() {
                Log.e("跳过实名 , 检查防沉迷");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                    }
                });
            }
        });
        dialog.showDialog(DALVADEXPlatform.getInstance().getActivity(), "doguest");
    }


    /**
     * Delegates straight to the ID-card flow, skipping the guest and level branching of
     * checkLogin.
     */
    private void recheckLogin(final String datum, final LoginListener loginListener) {
        checkRealNameAuth(datum, loginListener);
    }

    /**
     * Outcomes: indulges 0, or indulges 1 with level 0, passes; level 1 passes unless remaining
     * time is 0; level 2 always shows the health tips. Any other indulges or indulgeLevel value
     * leaves loginListener uncalled.
     */
    final void checkIndulges(final String datum, final String sdkInfo, int indulges, int indulgeLevel, int heartbeatValue, final LoginListener loginListener) {
        Log.d("checkIndulges indulges:" + indulges + ",indulgeLevel:" + indulgeLevel + ",heartbeatValue:" + heartbeatValue);

        // Parsed up front only for the health-tips dialog, which needs isGuest.
        final LoginReturn loginReturn = DHJsonUtils.fromJson(datum, LoginReturn.class);

        if (indulges == 0) {
            Log.d("未进入防沉迷");
            if (loginListener != null) {
                loginListener.onLoginSuccess(datum);
            } else {
                Log.d("loginListener is null");
            }
            if (heartbeatValue == 1) {
                Log.d("dh start heartbeat");
                startHeartbeat(datum);
            }
        } else if (indulges == 1) {
            switch (indulgeLevel) {
                case 0:
                    if (loginListener != null) {
                        loginListener.onLoginSuccess(datum);
                    } else {
                        Log.d("loginListener is null");
                    }
                    if (heartbeatValue == 1) {
                        Log.d("dh start heartbeat");
                        startHeartbeat(datum);
                    }
                    break;
                case 1:
                    // For example, a remainTime of 45 passes and starts the heartbeat when
                    // enabled, while 0, which is also what a missing remainTime key yields, blocks
                    // with the tips dialog.
                    int remainTime = getRemainTime(datum);
                    if (remainTime == 0) {
                        showHealthGameTips(loginReturn, sdkInfo, loginListener);
                    } else {
                        if (loginListener != null) {
                            loginListener.onLoginSuccess(datum);
                        } else {
                            Log.d("loginListener is null");
                        }
                        if (heartbeatValue == 1) {
                            Log.d("dh start heartbeat");
                            startHeartbeat(datum);
                        }
                    }
                    break;
                case 2:
                    showHealthGameTips(loginReturn, sdkInfo, loginListener);
                    break;
            }
        }
    }


    /**
     * The bind button is offered only when the parsed login says the account is a guest. Switching
     * account restarts login, cancelling reports onLoginFail with sdkInfo as the message and logs
     * out, and binding re-checks the linked account.
     */
    private void showHealthGameTips(LoginReturn loginReturn, final String sdkInfo, final LoginListener loginListener) {
        final Activity activity = DALVADEXPlatform.getInstance().getActivity();
        boolean needBandBtn = loginReturn.isGuest();
        HealthGameTipsDialog dialog = HealthGameTipsDialog.newInstance(sdkInfo, needBandBtn);
        dialog.setMessageListener(new HealthGameTipsDialog.MessageListener() {
            public final void onChangeBtnClick() {

                Log.d("loginListener:" + loginListener.toString());
                DALVADEXPlatform.getInstance().logout(activity);
                DALVADEXPlatform.getInstance().doLogin(activity);
            }

            public final void onCancel() {
                if (loginListener != null) {
                    loginListener.onLoginFail(sdkInfo);
                }
                DALVADEXPlatform.getInstance().logout(activity);
            }

            public final void onBandBtnClick() {
                DALVADEXPlatform.getInstance().link(activity, new LinkListener() {
                    public final void onSuccess(String loginData) {
                        Log.e("loginData:" + loginData);
                        // The link result is reformatted before being mapped to LoginReturn. It is
                        // stored as the current user and login result before the raw loginData is
                        // re-checked.
                        LoginReturn linkedReturn = DHJsonUtils.fromJson(LoginApi.getInstance().formatUserInfo(loginData), LoginReturn.class);
                        LoginApi.saveUser(activity, linkedReturn);
                        LoginApi.getInstance().saveLoginResult(activity, loginData);
                        checkRealNameAuth(loginData, loginListener);
                    }

                    public final void onFail(String msg) {
                        loginListener.onLoginFail(msg);
                    }

                    public final void onCancel() {
                        loginListener.onLoginCancel();
                    }
                });
            }
        });
        dialog.showDialog(activity, "show HealthGameTipsDialog");
    }

    /**
     * Re-reads the indulge fields with optInt, so missing levels become 0 here, unlike
     * checkLogin's getInt. Only isRealNameAuth equal to 1 skips the ID-card dialog, which is
     * opened with the token and account id from datum.
     */
    final void checkRealNameAuth(final String datum, final LoginListener loginListener) {
        final Activity activity = DALVADEXPlatform.getInstance().getActivity();
        JSONObject userinfoObj = getUserinfo(datum);
        JSONObject indulge = userinfoObj == null ? null : userinfoObj.optJSONObject("indulge");
        if (indulge == null) {
            Log.d("跳过防沉迷");
            loginListener.onLoginSuccess(datum);
            return;
        }
        final int realNameAuthLevel = indulge.optInt("realNameAuthLevel");
        final int indulgeLevel = indulge.optInt("indulgeLevel");
        int bindphone = indulge.optInt("bindPhone");
        final int indulges = indulge.optInt("indulge");
        int isRealNameAuth = indulge.optInt("isRealNameAuth");
        int isAdult = indulge.optInt("isAdult");
        int age = indulge.optInt("age");
        final int heartbeatValue = indulge.optInt("heartbeatValue");
        final String sdkInfo = indulge.optString("sdkInfo");

        if (isRealNameAuth == 1) {
            checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
            return;
        }
        final LoginReturn loginReturn = DHJsonUtils.fromJson(datum, LoginReturn.class);
        DHUIHelper.ShowToast(activity, "请进行实名认证");

        final IdcardDialog dialog = IdcardDialog.newInstance(loginReturn.getToken(), loginReturn.getAccountid());
        dialog.setMessageListener(new MessageListener() {
            public final void onSuccess(int code, String message) {
                // Codes -1 and -2 come from the dialog itself; any other code is treated as a
                // submitted ID and confirmed with the server.
                if (code == -1) {//切换账号
                    Log.d("loginListener:" + loginListener.toString());
                    DALVADEXPlatform.getInstance().logout(activity);
                    DALVADEXPlatform.getInstance().doLogin(activity);
                } else if (code == -2) {//关闭窗口
                    Log.d("主动关闭实名界面");
                    // Closing the dialog continues only at level 1; levels 0 and 2 both end in
                    // onLoginFail.
                    if (realNameAuthLevel == 1) {
                        checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                    } else {
                        loginListener.onLoginFail("未进行实名认证");
                    }
                } else {
                    String token = loginReturn.getToken();
                    String accountid = loginReturn.getAccountid();
                    DHHttpCallBack callBack = new DHHttpCallBack(activity) {
                        private void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                JSONObject obj = new JSONObject(t);
                                int resultCode = obj.optInt("resultCode");
                                Log.d("checkRealNameAuth:" + obj.optString("datum"));
                                if (resultCode == 10000) {
                                    String userinfo = LoginApi.getInstance().formatUserInfo(obj.optString("datum"));
                                    checkRealNameAuth(userinfo, loginListener);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                            }
                        }

                        public final void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            Log.d("网络异常");
                            checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                        }

                        // The response is cast to String, so the HTTP utility must deliver the
                        // body as a String.
                        public final void onSuccess(Object t) {
                            String response = (String) t;
                            super.onSuccess(response);

                            try {
                                JSONObject obj = new JSONObject(response);
                                int resultCode = obj.optInt("resultCode");
                                Log.d("checkRealNameAuth:" + obj.optString("datum"));
                                // On 10000 the returned datum is reformatted and fed back into
                                // checkRealNameAuth. If the account now reports isRealNameAuth 1,
                                // it moves on to checkIndulges with the new values; otherwise the
                                // ID-card dialog opens again.
                                if (resultCode == 10000) {
                                    String userinfo = LoginApi.getInstance().formatUserInfo(obj.optString("datum"));
                                    checkRealNameAuth(userinfo, loginListener);
                                    return;
                                }
                                // Any other result code, like a JSON error or a network failure,
                                // falls back to the anti-addiction check using the
                                // pre-authentication values.
                                checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                checkIndulges(datum, sdkInfo, indulges, indulgeLevel, heartbeatValue, loginListener);
                            }
                        }
                    };
                    String url = UrlConfig.getLoginUrl(activity) + "/Wbsrv/Check_Login_RealNameAuth.aspx";
                    // ConcurrentHashMap rejects null values, so the app id, token and account id
                    // must all be non-null before these puts.
                    ConcurrentHashMap params = new ConcurrentHashMap();
                    params.put("action", "gettokenauthnative");
                    params.put("appid", LoginApi.getAppId(activity));
                    params.put("token", token);
                    params.put("accountid", accountid);
                    DHHttpUtils.post(activity, url, params, callBack);
                }
            }

            public final void onFail(String message) {
            }
        });
        dialog.showDialog(activity, "idcard");
    }

    /**
     * Returns null instead of throwing when datum is not valid JSON, so callers must check the
     * result.
     */
    private static JSONObject parseJson(String datum) {
        JSONObject json = null;

        try {
            json = new JSONObject(datum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Accepts "userinfo" either as a string holding JSON or as a nested object. It returns null
     * when the top level is unparseable, the key is absent, or the string does not parse as an
     * object.
     */
    private JSONObject getUserinfo(String message) {
        String userinfo = "";
        JSONObject userObj = null;
        JSONObject json = parseJson(message);
        if (json == null || !json.has("userinfo")) {
            Log.e("数据异常");
            return userObj;
        }
        // "userinfo" may be either a JSON string or a nested object
        try {
            // The getJSONObject fallback below runs only when getString throws; if the string
            // branch succeeds, userObj stays null and the text is parsed afterwards.
            userinfo = json.getString("userinfo");
            Log.d("userinfo:" + userinfo);
        } catch (JSONException e) {
            try {
                userObj = json.getJSONObject("userinfo");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return userObj;
            }
        }

        if (userObj != null) {
            return userObj;
        }

        try {
            userObj = new JSONObject(userinfo);
            return userObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads remainTime from "indulge", accepting the same string-or-object forms as getUserinfo.
     */
    private int getRemainTime(String message) {
        JSONObject userObj = getUserinfo(message);
        JSONObject indulge = null;
        try {
            indulge = new JSONObject(userObj.getString("indulge"));
        } catch (JSONException e) {
            try {
                indulge = userObj.getJSONObject("indulge");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // 90 applies only when neither form of "indulge" could be read; a readable indulge without
        // remainTime yields 0, which checkIndulges treats as no time left.
        int remainTime = 90;
        if (indulge != null) {
            remainTime = indulge.optInt("remainTime");
        }
        return remainTime;
    }
}
