/*
 * Offers methods that page JavaScript in a WebView can call. Most list, read, add and delete saved
 * user records through UserInfoDao, returning them as Gson JSON text. Others report the SDK
 * version, whether WeChat is installed and the display density. A static click throttle keyed by
 * view id is shared by every instance.
 */
package com.dalvadex.common.util;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.logsdk.log.Log;
import com.dalvadex.DHSDKAPI;
import com.dalvadex.login.channel.wechat.WechatApi;
import com.dalvadex.login.common.db.UserInfoDao;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.google.gson.Gson;

import java.util.List;

public class WebJsBridge {

	/**
	 * Null after the no-argument constructor; findUserById checks for that, while the other data
	 * methods pass it on unchecked.
	 */
	private Context appContext;
	private static long lastClickTime;
	private static int lastClickViewId;
	private static final int FAST_CLICK_DELAY_TIME = 1500;
	
	/**
	 * The static state is shared by all views and instances. A repeat click on the same view
	 * within 1500 ms is fast and does not move the timestamp, so after an accepted click at 0,
	 * clicks at 1000 and 1600 give true, then false. A different view id resets the window.
	 */
	public static boolean isFastClick(View v) {
		int viewId = v.getId();
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (Math.abs(timeD) < FAST_CLICK_DELAY_TIME && viewId == lastClickViewId) {
			return true;
		} else {
			lastClickTime = time;
			lastClickViewId = viewId;
			return false;
		}
	}
	
	/**
	 * Shares lastClickTime and lastClickViewId with isFastClick, so a click accepted by either
	 * method starts the window for both.
	 */
	private static boolean isFastClickWithDelay(View v, long delayTime) {
		int viewId = v.getId();
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// delayTime 未使用，始终按 FAST_CLICK_DELAY_TIME 判断
		if (Math.abs(timeD) < FAST_CLICK_DELAY_TIME && viewId == lastClickViewId) {
			return true;
		} else {
			lastClickTime = time;
			lastClickViewId = viewId;
			return false;
		}
	}

	public WebJsBridge() {
	}

	public WebJsBridge(Context context) {
		appContext = context;
	}

	@JavascriptInterface
	public String exec(String methodName, String command) {
		return "";
	}
	
	/**
	 * 获取登录配置信息
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getLoginConfig() {
		return null;
	}

	@JavascriptInterface
	public String getUniqueValue() {
		return null;
	}

	/**
	 * 获取当前SDK版本
	 * @return SDK版本
	 */
	@JavascriptInterface
	public String getSDKVersion() {
		return DHSDKAPI.VER;
	}

	@JavascriptInterface
	public void closeWebView() {

	}

	/**
	 * @return 默认false
	 */
	@JavascriptInterface
	public boolean isLoginOut() {
		return false;
	}

	/**
	 * Returns the saved users as a JSON array, or "" when the DAO returns null.
	 */
	@JavascriptInterface
	public String findUser() {
		List<UserInfo> userList = UserInfoDao.getInstance().find(appContext);
		String findMsg = "";
		if (userList != null) {
			findMsg = new Gson().toJson(userList);
		}
		Log.d("findUser:" + findMsg);
		return findMsg;
	}
	
	/**
	 * Returns "" when there is no context or no record matches uid.
	 */
	@JavascriptInterface
	public String findUserById(String uid) {
		UserInfoDao dao = UserInfoDao.getInstance();
		UserInfo info = null;
		if (appContext != null) {
			info = dao.getDatabase(appContext).findById(uid, UserInfo.class);
		} else {
			Log.e("Context is null");
		}
		String infoStr = "";
		if (info != null) {
			infoStr = new Gson().toJson(info);
		}
		Log.d("findUserById:" + uid + " , result:" + infoStr);
		return infoStr;
	}
	
	/**
	 * The record gets the current time in milliseconds before saving; the four-argument form also
	 * stores the extra string as userinfo.
	 */
	@JavascriptInterface
	public boolean addUser(String uid, String uname, String token) {
		Log.d("uid:" + uid + ", uname:" + uname);
		UserInfo info = new UserInfo();
		info.setUid(uid);
		info.setUname(uname);
		info.setToken(token);
		info.setTime(System.currentTimeMillis());
		return UserInfoDao.getInstance().save(appContext, info);
	}
	
	@JavascriptInterface
	public boolean addUser(String uid, String uname, String token, String other) {
		Log.d("uid:" + uid + ", uname:" + uname);
		UserInfo info = new UserInfo();
		info.setUid(uid);
		info.setUname(uname);
		info.setToken(token);
		info.setTime(System.currentTimeMillis());
		info.setUserinfo(other);
		return UserInfoDao.getInstance().save(appContext, info);
	}

	@JavascriptInterface
	public boolean saveUser(String responseString) {
		// The whole record comes from the page's JSON, unlike addUser, which sets the time itself.
		UserInfo info = DHJsonUtils.fromJson(responseString, UserInfo.class);
		Log.d(info.toString());
		return UserInfoDao.getInstance().save(appContext, info);
	}

	@JavascriptInterface
	public void deleteUser(String uid) {
		UserInfoDao.getInstance().delete(appContext, uid);

	}
	
	@JavascriptInterface
	public void deleteAllUser() {
		UserInfoDao.getInstance().deleteAll(appContext);
	}
	
	@JavascriptInterface
	public String getAppInfoByPackageName(String packageName) {
		// Answers only for the WeChat package name: "true" when it is installed, and "" for any
		// other name or when it is not installed.
		if ("com.tencent.mm".equals(packageName) && checkWeiXinEnvironment()) {
			return "true";
		} else {
			return "";
		}
	}
	
	@JavascriptInterface
	public void getOnLinePlayer() {
		
		
	}

	@JavascriptInterface
	public void getPlayerSession(int id) {

	}

	@JavascriptInterface
	public boolean checkWeiXinEnvironment() {
		Log.d("checkWeiXinEnvironment");
		return WechatApi.getInstance().getWXAPI().isWXAppInstalled();
	}
	
	@JavascriptInterface
	public float getDensity() {
		// The dp-to-pixel scale factor, where 3.0 means 1 dp spans 3 px; it needs the context from
		// the one-argument constructor.
		return appContext.getResources().getDisplayMetrics().density;
	}
	
	
	
}
