/*
 * Connects TapTap login and its anti-addiction checks to the game's own login and account-linking
 * flows, using one shared singleton. init reads the client id from the framework config, sets up
 * the login helper and the anti-addiction UI, and registers the login callback. login starts
 * TapTap authorization. On success, the callback runs anti-addiction startup with the user's
 * unionid. When the anti-addiction callback then reports code 500, the current token and profile
 * go to loginCheck, which either logs in via oauthAccount or binds via oauthBindAccount. The
 * activity, both listeners and the linking flag are shared state that login and link overwrite on
 * each call.
 */
package com.dalvadex.login.channel.taptap;

import android.app.Activity;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.sdk.DALVADEXPlatform;
import com.google.gson.JsonObject;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.config.AntiAddictionFunctionConfig;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.pay.sdk.library.TapLicenseHelper;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import java.util.Map;

/**
 * Singleton: the only instance is built through the private constructor, so every caller shares
 * the listeners and flags below.
 */
public class TapApi {

  /**
   * Stays false when no client id is configured or when setup threw; login then retries init
   * before starting authorization.
   */
  private boolean sdkInited;
  private static final TapApi instance = new TapApi();
  LoginListener loginListener;
  Activity mActivity;
  LinkListener linkListener;
  /**
   * Null until check first reads the config, then a one-shot flag that check clears before it runs
   * the license check.
   */
  private Boolean licenseChecked;

  public static TapApi getInstance() {
    return instance;
  }

  public String sdkVersion() {
    return "3.27.0";
  }

  public boolean isCheck() {
    return licenseChecked;
  }

  public boolean isInited() {
    return sdkInited;
  }

  public void init(Activity activity) {
    mActivity = activity;
    Log.d("初始化 Taptap SDK");
    // The client id is needed both by the login helper and by the anti-addiction UI kit.
    String client_id = DHFramework.getInstance().getConf(mActivity).DATA.getString("taptap_client_id");
    if (DHTextUtils.isEmpty(client_id)) {
      sdkInited = false;
      Log.d("未配置 Taptap SDK 跳过");
      return;
    }

    try {
      TapLoginHelper.init(mActivity, client_id);

      // Payment and online-time limits are switched off here, and the switch-account button is
      // shown in the anti-addiction dialog.
      AntiAddictionFunctionConfig config = new AntiAddictionFunctionConfig.Builder()
        .enablePaymentLimit(false) // 设置是否打开法务支付限制
        .enableOnLineTimeLimit(false)  // 设置是否打开法务在线时长限制
        .showSwitchAccount(true)  //防沉迷弹窗处是否显示切换账户的按钮，若不显示匿名用户将无法切换到正常用户
        .build();
      AntiAddictionUIKit.init(activity, client_id, config, new AntiAddictionUICallback() {
        @Override
        public void onCallback(int code, Map<String, Object> map) {
          // Only code 500 completes a login, by calling enterGame and forwarding the current token
          // and profile to loginCheck; 1095, 1030 and 9002 are only logged.
          if (code == 500) {
            AntiAddictionUIKit.enterGame();
            Log.d("AntiAddictionUIKit.enterGame()");
            AccessToken token = TapLoginHelper.getCurrentAccessToken();
            Profile profile = TapLoginHelper.getCurrentProfile();
            Log.d("kid=" + token.kid);
            Log.d("mac_algorithm=" + token.mac_algorithm);
            loginCheck(token.access_token, token.kid, token.mac_algorithm, token.mac_key, profile);
          } else if (code == 1000) {
            // Codes 1000 and 1001 both sign out of TapTap and out of the platform session.
            TapLoginHelper.logout();
            DALVADEXPlatform.getInstance().logout(mActivity);
          } else if (code == 1095) {
            Log.d("防沉迷未成年允许游戏弹窗");
          } else if (code == 1030) {
            Log.d("防沉迷未成年玩家无法进行游戏");
          } else if (code == 9002) {
            Log.d("防沉迷实名认证过程中点击了关闭实名窗");
          } else if (code == 1001) {
            TapLoginHelper.logout();
            DALVADEXPlatform.getInstance().logout(mActivity);
          }
        }
      });

      // The callback reads mActivity at call time, so it uses whichever activity the latest login
      // or link stored.
      TapLoginHelper.registerLoginCallback(loginResultCallback);
      sdkInited = true;
    } catch (Exception e) {
      Log.d("Taptap SDK 异常跳过");
      sdkInited = false;
    }
  }

  public void check(Activity activity) {
    if (licenseChecked == null) {
      licenseChecked = DHFramework.getInstance().getConf(activity).DATA.getBoolean("dh_taptap_license_check");
    }
    // A splash activity is skipped without clearing the flag, so the first later non-splash
    // activity runs the check; clearing it first limits the check to one call.
    if (licenseChecked && !activity.getClass().getSimpleName().equals("SplashActivity")) {
      licenseChecked = false;
      Log.d("TapTap check");
      TapLicenseHelper.check(activity, true);
    }
  }

  public void login(Activity activity, LoginListener loginListener) {
    mActivity = activity;
    this.loginListener = loginListener;
    // A login of its own ends any link that never reached loginCheck (e.g. authorization cancelled).
    if (loginListener != null) {
      linking = false;
    }
    // Lazy retry: if earlier setup was skipped or failed, init is attempted again before
    // authorization starts.
    if (!sdkInited) {
      init(mActivity);
    }
    TapLoginHelper.startTapLogin(mActivity, "public_profile");
  }

  /**
   * Starts the same authorization as login, but with a null login listener so loginCheck skips
   * oauthAccount and only takes the bind path.
   */
  public void link(Activity activity, LinkListener linkListener) {
    mActivity = activity;
    this.linkListener = linkListener;
    linking = true;
    login(mActivity, null);
  }

  /**
   * Builds one JSON payload from the token fields, the profile and the anti-addiction age limit,
   * then reuses it for login and for binding.
   */
  public void loginCheck(String access_token, String kid, String mac_algorithm, String mac_key, Profile profile) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("access_token", access_token);
    jsonObject.addProperty("kid", kid);
    jsonObject.addProperty("mac_algorithm", mac_algorithm);
    jsonObject.addProperty("mac_key", mac_key);
    jsonObject.addProperty("name", profile.getName());
    jsonObject.addProperty("avatar", profile.getAvatar());
    jsonObject.addProperty("openid", profile.getOpenid());
    jsonObject.addProperty("unionid", profile.getUnionid());
    jsonObject.addProperty("ageRange", String.valueOf(AntiAddictionKit.currentUserAgeLimit()));
    jsonObject.addProperty("sdkVersion", "3");
    Log.d("taptap login info : openid=" + profile.getOpenid());
    // Login path: runs only when login was called with a listener, and reports the raw server
    // response on success.
    if (loginListener != null) {
      AnalysisUtils.getInstance().trackLogin(mActivity, "taptap");
      LoginApi.getInstance().oauthAccount(mActivity, jsonObject.toString(), 3029, new DHHttpCallBack<String>(mActivity) {
        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
          super.onFailure(t, errorNo, strMsg);
          if (loginListener != null) {
            loginListener.onLoginFail("网络异常");
          }
        }

        @Override
        public void onSuccess(String t) {
          super.onSuccess(t);
          if (loginListener != null) {
            loginListener.onLoginSuccess(t);
          }
        }
      });
    }
    // Link path: linking is cleared before the request so a repeated anti-addiction callback
    // cannot bind twice.
    if (linking && linkListener != null) {
      linking = false;
      // The bind needs the account id and token of the session that is already logged in; if no
      // stored result exists, nothing is sent and the link listener is never called.
      String result = LoginApi.getInstance().queryLoginResult(mActivity);
      if (!DHTextUtils.isEmpty(result)) {
        LoginReturn loginReturn = DHJsonUtils.fromJson(result, LoginReturn.class);
        LoginApi.getInstance().oauthBindAccount(mActivity, jsonObject.toString(), 3029, loginReturn.getAccountid(), loginReturn.getToken(), new DHHttpCallBack<String>(mActivity) {
          @Override
          public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            if (linkListener != null) {
              linkListener.onFail("网络异常");
            }
          }

          @Override
          public void onSuccess(String t) {
            super.onSuccess(t);
            LoginApi.getInstance().handleLinkResult(mActivity, t, linkListener);
          }
        });
      }
    }
  }
  private TapApi(){}

  //监听登录结果回调
  private final TapLoginHelper.TapLoginResultCallback loginResultCallback = new TapLoginHelper.TapLoginResultCallback() {
    @Override
    public void onLoginSuccess(AccessToken token) {
      Log.d("TapTap authorization succeed");
      String userIdentifier = TapLoginHelper.getCurrentProfile().getUnionid();
      AntiAddictionUIKit.startup(mActivity, true, userIdentifier);
    }

    @Override
    public void onLoginCancel() {
      Log.d("TapTap authorization cancelled");
      // linking starts the login without a login listener
      if (loginListener != null) {
        loginListener.onLoginFail("TapTap authorization cancelled");
      }
    }

    @Override
    public void onLoginError(AccountGlobalError error) {
      Log.d("TapTap authorization failed. cause: " + error.getMessage());
      if (loginListener != null) {
        loginListener.onLoginFail("TapTap authorization failed. cause: " + error.getMessage());
      }
    }
  };

  /**
   * Set by link and read in loginCheck to choose the bind path.
   */
  private boolean linking = false;

}
