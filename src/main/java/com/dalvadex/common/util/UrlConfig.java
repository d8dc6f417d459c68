/*
 * Loads a JSON configuration at start-up and exposes its values. init copies each top-level entry
 * into CacheManager as text, and the getters read either those entries or named addresses from
 * DHUrl. The JSON comes from a copy saved in SharedPreferences when one exists, otherwise from a
 * bundled asset. init then posts to the static_config address and, on a successful reply, saves
 * the returned datum object as the new saved copy.
 */
package com.dalvadex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlConfig {
	private UrlConfig() {

	}

	private static UrlConfig INSTANCE = new UrlConfig();
	private String CONFIG_NAME;

	public static UrlConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * 是否开启注册
	 * 
	 * @return
	 */
	public static boolean isRegOpen() {
		String value = CacheManager.getString("openReg");
		// An empty value also counts as open, so registration stays enabled when the entry is
		// blank; any value other than "1" or "" closes it.
		return value.equals("1") || value.equals("");
	}

	/**
	 * 是否开启登录
	 * 
	 * @return
	 */
	public static boolean isLoginOpen() {
		String value = CacheManager.getString("openLogin");
		// Same rule as isRegOpen: "1" or "" means login is open.
		return value.equals("1") || value.equals("");
	}

	/**
	 * 第一次登陆
	 * 
	 * @return true 游客
	 */
	public static boolean isGuestFirstLogin() {
		String value = CacheManager.getString("firstlogin");
		// True only for the exact text "guest".
		return value.equals("guest");
	}

	/**
	 * 获取总公告地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getNoticeUrl(Context context) {
		return DHUrl.queryUrl(context, "notice", null);
	}

	/**
	 * 获取公共配置config
	 * 
	 * @param context
	 * @return
	 */
	private static String getStaticConfigUrl(Context context) {
		return DHUrl.queryUrl(context, "static_config", null);
	}

	/**
	 * 获取登录地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getLoginUrl(Context context) {
		return DHUrl.queryUrl(context, "login", null);
	}

	/**
	 * 获取支付地址
	 * 
	 * @param context
	 * @return
	 */
	private static String getOrderPayUrl(Context context) {
		return DHUrl.queryUrl(context, "order_pay", null);
	}

	/**
	 * 獲取个人中心地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getPassportUrl(Context context) {
		return DHUrl.queryUrl(context, "passport", null);
	}

	/**
	 * 獲取安全中心地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getSecurityUrl(Context context) {
		return DHUrl.queryUrl(context, "security", null);
	}

	/**
	 * 通用链接地址
	 * 
	 * @param context
	 * @return
	 */
	private static String getUniversalLinkUrl(Context context) {
		return DHUrl.queryUrl(context, "universal_link", null);
	}

	/**
	 * 用户协议地址
	 * 
	 * @param context
	 * @return
	 */
	private static String getUserAgreementUrl(Context context) {
		return DHUrl.queryUrl(context, "useragreement_link", null);
	}

	/**
	 * 隐私协议地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getPrivacyAgreementUrl(Context context) {
		return DHUrl.queryUrl(context, "privacyagreement_link", null);
	}

	/**
	 * 未成年人游戏协议
	 * 
	 * @param context
	 * @return
	 */
	private static String getIndulgePolicyUrl(Context context) {
		return DHUrl.queryUrl(context, "indugleagreement_link", null);
	}

	/**
	 * SDK支付回调地址
	 * 
	 * @param context
	 * @return
	 */
	private static String getPayCallbackUrl(Context context) {
		return DHUrl.queryUrl(context, "sdkpayHost", null) + "/sdk/paysdk_callback.aspx";
	}

	/**
	 * Built like the paysdk callback address: the sdkpayHost entry followed by a fixed path.
	 */
	public static String getAlipayCallbackUrl(Context context) {
		return DHUrl.queryUrl(context, "sdkpayHost", null) + "/sdk/alipay_callback.aspx";
	}

	/**
	 * apipayaction_link 附加 back=1
	 * 
	 * @param context
	 * @return
	 */
	public final String getPayReturnUrl(Context context) {
		// The query suffix is appended to the raw apipayaction_link value; back=1 here and back=0
		// in getPayCancelUrl are the only difference between the two.
		return DHUrl.queryUrl(context, "apipayaction_link", null) + "?back=1";
	}

	/**
	 * apipayaction_link 附加 back=0
	 * 
	 * @param context
	 * @return
	 */
	public final String getPayCancelUrl(Context context) {
		return DHUrl.queryUrl(context, "apipayaction_link", null) + "?back=0";
	}

	/**
	 * 支付回调拦截地址
	 * 
	 * @return
	 */
	public static String getWebviewPayCallback() {
		return CacheManager.getString("webview_pay_callback");
	}

	/**
	 * 获取回调地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getApiPayActionUrl(Context context) {
		return DHUrl.queryUrl(context, "apipayaction_link", null);
	}

	/**
	 * 
	 * 读取assets文件内容
	 * 
	 * @param context
	 * @return
	 */
	private static String readAssetFile(Context context, String file) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open(file), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			// readLine strips line breaks, so lines are joined with no separator, which leaves
			// JSON unchanged in meaning because its breaks are only whitespace.
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();
			inputStreamReader.close();
		} catch (UnsupportedEncodingException e) {
			Log.e(e.toString());
		} catch (IOException e) {
			Log.e(e.toString());
		}
		return sb.toString();
	}

	/**
	 * 读取动态Url Json
	 * 
	 * @param context
	 * @return
	 */
	private String loadConfigJson(Context context) {
		SharedPreferences sharedPreferences = DHSPUtils.getInstance(context).getSharedPreferences("dalvadex_config");
		String responseJson = sharedPreferences.getString("dalvadex_config_json", "");
		// A non-empty saved copy wins, and the asset is read only when the preference is missing
		// or empty.
		if (TextUtils.isEmpty(responseJson)) {
			responseJson = readAssetFile(context, "dalvadex_config.json");
			Log.d("use:dalvadex_config.json");
		} else {
			Log.d("use:SharedPreferences dalvadex_config_json");
		}
		Log.d("json:" + responseJson);
		return responseJson;
	}

	/**
	 * 初始化
	 */
	public static void init(Context context) {
		try {
			JSONObject config = new JSONObject(INSTANCE.loadConfigJson(context));
			Iterator<String> keys = config.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns nested objects and arrays into their JSON text, which is why
				// getters such as CacheConfig.getSecurityName parse the cached value again.
				CacheManager.put(key, config.optString(key));
			}
		} catch (JSONException e) {
			// A parse failure leaves the cache without these entries but does not stop the refresh
			// request below.
			Log.e("dalvadex_config.json:" + e.toString());
		}
		// The asynchronous callback keeps the application context, not the context passed in.
		final Context appContext = context.getApplicationContext();
		String staticConfigUrl = getStaticConfigUrl(context);
		// With no static_config address the refresh is skipped and any saved copy stays as it is.
		if (!TextUtils.isEmpty(staticConfigUrl)) {
			// The refreshed config is kept for the next start; this session keeps what it loaded.
			DHHttpUtils.post(context, staticConfigUrl, getPublicParams(), new DHHttpCallBack<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					try {
						JSONObject result = new JSONObject(t);
						JSONObject datum = result.optJSONObject("datum");
						// The copy is saved only when resultCode is 10000 and a datum object is
						// present; any other reply leaves the previous copy untouched.
						if (result.optInt("resultCode") == 10000 && datum != null) {
							DHSPUtils.getInstance(appContext).getSharedPreferences("dalvadex_config").edit()
									.putString("dalvadex_config_json", datum.toString()).apply();
						}
					} catch (JSONException e) {
						Log.e("static_config:" + e.toString());
					}
				}
			});
		}
	}

	/**
	 * 获取公共参数
	 * 
	 * @return
	 */
	private static ConcurrentHashMap<String, String> getPublicParams() {
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		// The value is the current Unix time in whole seconds, so 12345678 ms becomes "12345".
		params.put("unix", (System.currentTimeMillis() / 1000) + "");
		return params;
	}
}
