/*
 * Sends login, bind, token-check and SMS requests to the login server, and turns its replies into
 * listener calls and saved state. Every request starts from params(), which adds action, app id
 * and a device hash, and most go to quickLoginUrl. Login and bind replies pass through
 * handleLoginResult or handleLinkResult. On code 10000 the datum is normalised by formatUserInfo,
 * stored as the single saved login in SharedPreferences and added to the device history through
 * UserInfoDao. Binds, profile lookups and token clearing read that saved login back, so they only
 * see data after a successful login has been stored.
 */
package com.dalvadex.login.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.platform.widget.ActivationCodeDialog;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.common.db.UserInfoDao;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.dialog.AlertDialog;
import com.dalvadex.sdk.DALVADEXPlatform;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login requests to the login server and the one interpreter of their replies. Replies are
 * envelopes {resultCode, resultInfo, datum}; a successful datum is the login data that is saved
 * on the device and handed to IndulgeChecker.
 */
public final class LoginApi {
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way in.
     */
    private static final LoginApi instance = new LoginApi();
    /**
     * Preferences file and key for the one saved login; each successful login or bind overwrites
     * the previous value.
     */
    private static final String LOGIN_SP = "dalvadex_login";
    private static final String LOGIN_RESULT = "login_result";

    private LoginApi() {
    }

    public static LoginApi getInstance() {
        return instance;
    }

    /**
     * Runs at init and on every resume: puts the app id where the platform layer reads it.
     */
    public void init2(Activity activity) {
        // Stored as a string under the same key name the config uses.
        CacheManager.put("dh_appId", getAppId(activity));
    }

    public static String getAppId(Context context) {
        // The configured id is read as an int and turned into its decimal string, so 1024 becomes
        // "1024"; the same string is sent as appid with every request.
        return DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId") + "";
    }

    /**
     * The invite code the game declares in its meta-data (dh_inviteCode), "" when none.
     */
    public static String getInviteCode(Context context) {
        Object code = DHFramework.getInstance().getConf(context).DATA.get("dh_inviteCode");
        // String.valueOf keeps numeric meta-data usable, so 123 comes back as "123".
        return code == null ? "" : String.valueOf(code);
    }

    private static SharedPreferences loginPreferences(Context context) {
        return DHSPUtils.getInstance(context).getSharedPreferences(LOGIN_SP);
    }

    public String queryLoginResult(Context context) {
        // An empty string means no saved login; oauthLoginOrBind checks for exactly this before
        // binding.
        return loginPreferences(context).getString(LOGIN_RESULT, "");
    }

    public void saveLoginResult(Context context, String loginResult) {
        // apply() writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        loginPreferences(context).edit().putString(LOGIN_RESULT, loginResult).apply();
    }

    /**
     * Forgets the saved login when it belongs to the given account (null: whatever is saved).
     */
    private void clearLoginResult(Context context, String accountId) {
        // When fromJson gives no object there is nothing to compare against, and nothing is
        // removed.
        LoginReturn saved = DHJsonUtils.fromJson(queryLoginResult(context), LoginReturn.class);
        // A reply about another account leaves the current saved login in place; only a matching
        // id or a null id removes it.
        if (saved != null && (accountId == null || accountId.equals(saved.getAccountid()))) {
            loginPreferences(context).edit().remove(LOGIN_RESULT).apply();
        }
    }

    /**
     * Adds the account to the history on the device, or refreshes its token.
     */
    public static void saveUser(Context context, LoginReturn loginReturn) {
        // The account id is the key of the history entry, so without one nothing can be stored.
        if (loginReturn == null || TextUtils.isEmpty(loginReturn.getAccountid())) {
            Log.e("saveUser: no account");
            return;
        }
        UserInfo info = new UserInfo();
        info.setUid(loginReturn.getAccountid());
        info.setUname(loginReturn.getShowAccount());
        info.setToken(loginReturn.getToken());
        // The save time is recorded, and UserInfoDao also moves this entry to the front of the
        // list.
        info.setTime(System.currentTimeMillis());
        UserInfoDao.getInstance().save(context, info);
    }

    /**
     * The login data as the game receives it: "userinfo" given as a string is turned into the
     * object it holds. Anything that is not a JSON object is returned unchanged.
     */
    public String formatUserInfo(String datum) {
        try {
            // Text that is not a JSON object throws JSONException, and null throws
            // NullPointerException; both land in the catch, and the input comes back unchanged.
            JSONObject data = new JSONObject(datum);
            Object userinfo = data.opt("userinfo");
            // Only a string that starts like an object is parsed. For example,
            // {"userinfo":"{\"nickname\":\"a\"}"} becomes {"userinfo":{"nickname":"a"}}, while
            // "abc" stays a string. An object value is left alone, so calling this twice on the
            // same data is harmless.
            if (userinfo instanceof String && ((String) userinfo).trim().startsWith("{")) {
                data.put("userinfo", new JSONObject((String) userinfo));
            }
            return data.toString();
        } catch (JSONException | NullPointerException e) {
            // A malformed inner userinfo string also ends here, so the whole datum is returned as
            // it came.
            Log.e("formatUserInfo:" + e.toString());
            return datum;
        }
    }

    private static String quickLoginUrl(Context context) {
        // All quick-login actions share this one handler; the action parameter selects the
        // operation.
        return UrlConfig.getLoginUrl(context) + "/Native/AjaxQuickLoginSDK.ashx";
    }

    private static ConcurrentHashMap<String, String> params(Context context, String action) {
        // ConcurrentHashMap throws NullPointerException on a null value, which is why optional
        // fields go through nonNull before they are put.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", action);
        params.put("appid", getAppId(context));
        // The device MD5 from DHDeviceUtils is sent as mobileinfo with every request.
        params.put("mobileinfo", DHDeviceUtils.getDeviceMD5(context));
        return params;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public void validateToken(Activity activity, String accountId, String token, DHHttpCallBack<String> callBack) {
        ConcurrentHashMap<String, String> params = params(activity, "checktoken");
        params.put("accountid", nonNull(accountId));
        params.put("token", nonNull(token));
        DHHttpUtils.post(activity, quickLoginUrl(activity), params, callBack);
    }

    public void domesticGuestSignin(Activity activity, DHHttpCallBack<String> callBack) {
        DHHttpUtils.post(activity, quickLoginUrl(activity), params(activity, "guestlogin"), callBack);
    }

    public void userLogin(Activity activity, String account, String pwd, DHHttpCallBack<String> callBack) {
        ConcurrentHashMap<String, String> params = params(activity, "accountlogin");
        params.put("username", account);
        // Only the MD5 digest of the password goes into the request.
        params.put("userpwd", DHSecurityUtils.getMd5(pwd));
        DHHttpUtils.post(activity, quickLoginUrl(activity), params, callBack);
    }

    public void bindUserAccount(Activity activity, String guestId, String guestToken, String account, String pwd, DHHttpCallBack<String> callBack) {
        // The guest id and token name the guest account that the username and password are
        // attached to.
        ConcurrentHashMap<String, String> params = params(activity, "accountbind");
        params.put("guestid", nonNull(guestId));
        params.put("token", nonNull(guestToken));
        params.put("username", account);
        params.put("userpwd", DHSecurityUtils.getMd5(pwd));
        DHHttpUtils.post(activity, quickLoginUrl(activity), params, callBack);
    }

    public void oauthAccount(Activity activity, String oauthData, int channelId, DHHttpCallBack<String> callBack) {
        ConcurrentHashMap<String, String> params = params(activity, "oauthlogin");
        // The channel id is sent as its decimal string, e.g. 3004 becomes "3004".
        params.put("channel", String.valueOf(channelId));
        params.put("oauthdata", oauthData);
        DHHttpUtils.post(activity, quickLoginUrl(activity), params, callBack);
    }

    public void oauthBindAccount(Activity activity, String oauthData, int channelId, String accountId, String token, DHHttpCallBack<String> callBack) {
        ConcurrentHashMap<String, String> params = params(activity, "oauthbind");
        params.put("channel", String.valueOf(channelId));
        params.put("oauthdata", oauthData);
        // The saved account's id goes under guestid, the same field accountbind uses.
        params.put("guestid", nonNull(accountId));
        params.put("token", nonNull(token));
        DHHttpUtils.post(activity, quickLoginUrl(activity), params, callBack);
    }

    /**
     * Carries a third-party authorization to the login server: a login for loginListener, else a bind
     * of the saved login for linkListener.
     */
    public void oauthLoginOrBind(final Activity activity, String oauthData, int channelId, String channelName,
                                 final LoginListener loginListener, final LinkListener linkListener) {
        // When both listeners are given, the login wins; with neither, no request is sent.
        if (loginListener != null) {
            AnalysisUtils.getInstance().trackLogin(activity, channelName);
            // The raw reply body reaches onLoginSuccess unparsed, unlike the bind branch, which
            // runs handleLinkResult itself.
            oauthAccount(activity, oauthData, channelId, new DHHttpCallBack<String>(activity) {
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    loginListener.onLoginFail("网络异常");
                }

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    loginListener.onLoginSuccess(t);
                }
            });
        } else if (linkListener != null) {
            // A bind needs the saved login to know which account to attach to, so without one it
            // fails before any request.
            String result = queryLoginResult(activity);
            if (DHTextUtils.isEmpty(result)) {
                linkListener.onFail("无法绑定");
                return;
            }
            LoginReturn loginReturn = DHJsonUtils.fromJson(result, LoginReturn.class);
            oauthBindAccount(activity, oauthData, channelId, loginReturn.getAccountid(), loginReturn.getToken(), new DHHttpCallBack<String>(activity) {
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    linkListener.onFail("网络异常");
                }

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    handleLinkResult(activity, t, linkListener);
                }
            });
        }
    }

    /**
     * No captcha service is configured for this SDK, so the gate is always open.
     */
    public void checkCaptcha(Context context, MessageListener listener) {
        // 10000 is the code the other message requests report on success, so callers can handle
        // this exactly like a passed check.
        listener.onSuccess(10000, "");
    }

    /**
     * Posts a request whose reply goes to a MessageListener: 10000 gives datum, any other code
     * gives resultInfo (also shown), a failed request gives onFail.
     */
    private void postMessage(final Context context, String url, ConcurrentHashMap<String, String> params, final MessageListener listener) {
        DHHttpUtils.post(context, url, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    // A body that is not JSON goes to onFail and never reaches onSuccess.
                    JSONObject result = new JSONObject(t);
                    // optInt gives 0 when resultCode is missing, so such a reply takes the error
                    // branch and shows resultInfo, which may be "".
                    int code = result.optInt("resultCode");
                    String resultInfo = result.optString("resultInfo");
                    if (code == 10000) {
                        listener.onSuccess(code, result.optString("datum"));
                    } else {
                        // The toast is shown here, and the listener still gets onSuccess with the
                        // server's code, so it must check the code.
                        DHUIHelper.ShowToast(context, resultInfo);
                        listener.onSuccess(code, resultInfo);
                    }
                } catch (JSONException e) {
                    listener.onFail("返回数据异常");
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                listener.onFail("网络异常");
            }
        });
    }

    public void sendPhoneCode(Context context, String phone, String type, MessageListener listener) {
        ConcurrentHashMap<String, String> params = params(context, "sendphonecode");
        params.put("mobile", phone);
        // The type is passed through as given; checkMsgCode always sends "chpwd".
        params.put("type", type);
        postMessage(context, quickLoginUrl(context), params, listener);
    }

    public void checkMsgCode(Activity activity, String phone, String code, MessageListener listener) {
        ConcurrentHashMap<String, String> params = params(activity, "checkphonecode");
        params.put("mobile", phone);
        params.put("phonecode", code);
        params.put("type", "chpwd");
        postMessage(activity, quickLoginUrl(activity), params, listener);
    }

    /**
     * 10000 and the refusals both reach onSuccess with resultInfo, which the caller shows.
     */
    public void resetPassword(Activity activity, String account, String newPwd, String token, final MessageListener listener) {
        ConcurrentHashMap<String, String> params = params(activity, "resetpwd");
        params.put("account", account);
        params.put("userpwd", DHSecurityUtils.getMd5(newPwd));
        params.put("token", nonNull(token));
        // Password reset goes to the registration handler, not the quick-login one.
        DHHttpUtils.post(activity, UrlConfig.getLoginUrl(activity) + "/Native/AjaxRegSDKHandler.ashx", params, new DHHttpCallBack<String>(activity) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject result = new JSONObject(t);
                    // Unlike postMessage, no toast is shown here, and the code goes to onSuccess
                    // whatever its value.
                    listener.onSuccess(result.optInt("resultCode"), result.optString("resultInfo"));
                } catch (JSONException e) {
                    listener.onFail("返回数据异常");
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                listener.onFail("网络异常");
            }
        });
    }

    /**
     * The channels a guest is bound to (11007 datum): [{channel, account, accountid}]; empty
     * when the datum holds none.
     */
    public static JSONArray parseBindChannels(Context context, String datum) {
        try {
            // A null or non-array datum lands in the catch and yields an empty array, so callers
            // can loop over the result without checks.
            return new JSONArray(datum);
        } catch (JSONException | NullPointerException e) {
            Log.e("parseBindChannels:" + datum);
            return new JSONArray();
        }
    }

    private JSONObject savedUserinfo(Context context) {
        try {
            // The saved login goes through formatUserInfo again, so a userinfo stored as a string
            // is still read as an object. With nothing saved, "" fails to parse, and the catch
            // gives an empty object.
            JSONObject userinfo = new JSONObject(formatUserInfo(queryLoginResult(context))).optJSONObject("userinfo");
            return userinfo == null ? new JSONObject() : userinfo;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getNickname(Activity activity) {
        // Gives "" when no login is saved or userinfo has no nickname.
        return savedUserinfo(activity).optString("nickname", "");
    }

    public String getHeadImgUrl(Activity activity) {
        return savedUserinfo(activity).optString("headimgurl", "");
    }

    /**
     * The screens hand over their replies while they are finishing, so dialogs go to the game's
     * activity.
     */
    private static Activity hostActivity(Activity activity) {
        // Uses the platform's activity when it has one, otherwise the activity passed in.
        Activity host = DALVADEXPlatform.getInstance().getActivity();
        return host != null ? host : activity;
    }

    /**
     * Order matters: the data is normalised, saved as the login, then added to the history. Only
     * then is it handed to IndulgeChecker, so the saved login already exists when checkLogin runs.
     */
    private void completeLogin(Activity activity, String datum, LoginListener listener) {
        String loginData = formatUserInfo(datum);
        saveLoginResult(activity, loginData);
        saveUser(activity, DHJsonUtils.fromJson(loginData, LoginReturn.class));
        IndulgeChecker.getInstance().checkLogin(loginData, listener);
    }

    public void handleLoginResult(Activity activity, String response, final LoginListener listener) {
        final Activity host = hostActivity(activity);
        final JSONObject result;
        try {
            // A null response throws NullPointerException, and both parse errors end the login
            // with onLoginFail.
            result = new JSONObject(response);
        } catch (JSONException | NullPointerException e) {
            Log.e("handleLoginResult:" + response);
            listener.onLoginFail("登录返回数据异常");
            return;
        }
        // A missing resultCode reads as 0 and falls to the default branch.
        int code = result.optInt("resultCode");
        String resultInfo = result.optString("resultInfo");
        // The datum is "" when the reply has none.
        final String datum = result.optString("datum");
        Log.d("handleLoginResult code:" + code);
        switch (code) {
            case 10000:
                completeLogin(host, datum, listener);
                return;
            case 11035: {
                // Account pending deletion: going on cancels the deletion (CancelLogoffListener).
                String content = TextUtils.isEmpty(resultInfo) ? "该账号正在注销中，继续登录将撤销注销申请" : resultInfo;
                // The default text is used when the server sends no resultInfo.
                // CancelLogoffListener receives the already formatted datum, the host, the
                // listener and the dialog, and takes over the outcome.
                AlertDialog dialog = AlertDialog.newInstance("提示", content, "取消", "继续登录");
                dialog.setMessageListener(new CancelLogoffListener(this, formatUserInfo(datum), host, listener, dialog));
                dialog.showDialog(host, "cancelLogoff");
                return;
            }
            case 11004: {
                // The dialog is built from the reply's datum. On success, the raw datum goes to
                // completeLogin, which formats it itself.
                ActivationCodeDialog dialog = ActivationCodeDialog.newInstance(DHJsonUtils.fromJson(datum, LoginReturn.class));
                dialog.setDialogCallBack(new ActivationCodeDialog.DialogCallBack() {
                    @Override
                    public void onSuccess() {
                        completeLogin(host, datum, listener);
                    }

                    @Override
                    public void onFail() {
                        listener.onLoginFail("账号未激活");
                    }
                });
                dialog.showDialog(host, "activationCode");
                return;
            }
            case 11006:
                // The token is no longer valid; datum holds the account id.
                clearLoginResult(host, datum);
                break;
            // Any saved login is wiped whatever account it belongs to, and the destroyedAccount
            // flag is set in CacheManager. Then, like the other unhandled codes, it falls through
            // to the toast and failure below.
            case 11036:
                clearLoginResult(host, null);
                CacheManager.put("destroyedAccount", "true");
                break;
            default:
                break;
        }
        // Every case that did not return above ends here: the server's resultInfo is shown and
        // passed to onLoginFail.
        DHUIHelper.ShowToast(host, resultInfo);
        listener.onLoginFail(resultInfo);
    }

    public void handleLinkResult(Activity activity, String response, LinkListener listener) {
        Activity host = hostActivity(activity);
        JSONObject result;
        try {
            result = new JSONObject(response);
        } catch (JSONException | NullPointerException e) {
            Log.e("handleLinkResult:" + response);
            listener.onFail("绑定返回数据异常");
            return;
        }
        String resultInfo = result.optString("resultInfo");
        // Success saves the data the same way completeLogin does, but skips IndulgeChecker and
        // passes the formatted data straight to onSuccess.
        if (result.optInt("resultCode") == 10000) {
            String loginData = formatUserInfo(result.optString("datum"));
            saveLoginResult(host, loginData);
            saveUser(host, DHJsonUtils.fromJson(loginData, LoginReturn.class));
            listener.onSuccess(loginData);
        } else {
            DHUIHelper.ShowToast(host, resultInfo);
            listener.onFail(resultInfo);
        }
    }
}
