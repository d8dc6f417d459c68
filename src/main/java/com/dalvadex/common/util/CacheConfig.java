/*
 * Reads settings that start-up code placed in CacheManager as JSON text, plus flags from the
 * framework configuration. Each value is parsed again on every call. Parse failures are logged and
 * produce empty results instead of exceptions, so callers get "" or an empty array.
 */
package com.dalvadex.common.util;

import android.content.Context;

import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheConfig {

	private CacheConfig() {

	}

	private static CacheConfig INSTANCE = new CacheConfig();

	public static CacheConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * 是否为调试环境
	 */
	private static boolean isDebug(Context context) {
		return DHFramework.getInstance().getConf(context).DATA.getBoolean("dh_eng");
	}

	/**
	 * 获取应用游戏ID
	 */
	private static String getAppId(Context context) {
		// The integer becomes text by string concatenation, so an id of 1024 yields "1024".
		return DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId") + "";
	}

	/**
	 * 获取应用包名
	 */
	private static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 获取应用名称
	 */
	private static String getAppName() {
		return CacheManager.getString("appName");
	}

	/**
	 * 获取安全配置中的名称
	 */
	public static String getSecurityName() {
		String msg = "";
		try {
			JSONObject object = new JSONObject(CacheManager.getString("securityAndRoid"));
			msg = object.optString("name", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * 获取登录类型
	 */
	private static String[] getOauthChannels() {
		String[] dhChannels = {};
		try {
			// The cached value must be a JSON array of channel names; if the text does not parse,
			// the still-empty array is returned from the catch block.
			JSONArray array = new JSONArray(CacheManager.getString("oauthValueAndRoid"));
			Log.d("oauthValueAndRoid:" + CacheManager.getString("oauthValueAndRoid"));
			dhChannels = new String[array.length()];
			for (int i = 0; i < dhChannels.length; i++) {
				dhChannels[i] = array.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("数据类型异常");
			return dhChannels;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (String loginType : dhChannels) {
			sb.append(loginType);
			sb.append(",");
		}
		// Removes the trailing comma, so channels phone and guest are logged as "[phone,guest]".
		sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		Log.d("登录类型 : " + sb.toString());
		return dhChannels;
	}

	/**
	 * 获取是否支持的登录方式
	 */
	public final boolean isChannelEnabled(Context context, String channel) {
		// Matching is exact and case-sensitive, and the cache is parsed afresh on each call, so
		// the answer follows the latest cached list.
		return Arrays.asList(getOauthChannels()).contains(channel);
	}

	/**
	 * 获取手机号正则表达式
	 */
	public static String getPhoneRegex() {
		String str = "";
		try {
			JSONObject object = new JSONObject(CacheManager.getString("common"));
			Log.d("使用手机号正则 : " + object.optString("phone_regrex"));
			// optString yields "" when the key is absent, so callers get an empty pattern both for
			// a missing key and for a parse failure.
			str = object.optString("phone_regrex");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("为获取到手机号正则");
		}
		return str;
	}

}
