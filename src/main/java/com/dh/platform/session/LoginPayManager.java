/*
 * Runs a game SDK's login check and payment ordering against the platform server. Login goes
 * through loginWithUrl, which either answers at once or calls checkLogin. checkLogin branches on
 * the server's result code (pending deletion, deleted, activation needed, plain), fills the static
 * login result and saves it through PlatformUtils. Payment entry points build a DHTransData, from
 * buildTransData or inline in createOrder, and every order post goes through requestOrder and
 * postOrder. postOrder adds the saved login region, fallback user fields and the in-memory token.
 * Retries reuse one callback and count down data.retryCount on the platform's transaction thread,
 * so that count is state shared across attempts.
 */
package com.dh.platform.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.exception.DHException;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dalvadex.common.ui.widget.LoadingDialog;
import com.dh.log.DHLogAgent;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.callback.LoginCallback;
import com.dh.platform.callback.OrderCallback;
import com.dh.platform.callback.TransDataCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.entities.NativeLoginReturn;
import com.dh.platform.entities.SDKCallbackBean;
import com.dh.platform.region.RegionHelper;
import com.dh.platform.utils.PlatformUtils;
import com.dh.platform.utils.TransDbHelper;
import com.dh.platform.widget.ActivationCodeDialog;
import com.dh.server.DHAPI;
import com.dh.server.DHUrl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPayManager {
	/**
	 * Sent as the platform_version field on every order request built in postOrder.
	 */
	private static final String platformVersion = "1.0";

	/**
	 * JSON from the last loginWithUrl call, which checkLogin sends to the server. It must be set
	 * before checkLogin is called directly, or the stale or empty value is sent. clearLogin resets
	 * it to an empty string.
	 */
	public String loginParams = "";

	/**
	 * Static, so every LoginPayManager instance shares one login state. It is cleared and refilled
	 * in place, never replaced, so a reference returned by getLoginResult also reflects later
	 * logins.
	 */
	private static final DHPlatformLoginResult loginResult = new DHPlatformLoginResult();

	/**
	 * loginWithUrl and createOrder fail at once with "init params fail" when this is false.
	 */
	private boolean isInitialized(Context ctx) {
		return DHFramework.getInstance().getConf(ctx).isInit();
	}

	/**
	 * Config bundle holding keys such as dh_channelId, dh_appId, dh_serverId, dh_mode and openPay,
	 * which are read throughout this class.
	 */
	private Bundle getConfigData(Context ctx) {
		return DHFramework.getInstance().getConf(ctx).DATA;
	}

	public DHPlatformLoginResult getLoginResult() {
		return loginResult;
	}

	public boolean isLogin() {
		return loginResult.isLogin();
	}

	public void clearLogin() {
		loginParams = "";
		loginResult.clear();
	}

	/**
	 * A channelId of -1 makes loginWithUrl read dh_channelId from the config.
	 */
	public void login(Context context, JsonObject jsonObject, LoginCallback loginCallback) {
		loginWithUrl(context, -1, "", jsonObject, loginCallback);
	}

	/**
	 * Records the params and the channel, then either returns the current login result unchecked
	 * or verifies it with the server. Example: channelId -1 with dh_channelId 5 saves 5 through
	 * PlatformUtils and caches "5" under login_channelId, which the pay flows later read back.
	 */
	public void loginWithUrl(Context context, int channelId, String loginurl, JsonObject jsonObject,
			LoginCallback loginCallback) {
		if (!isInitialized(context)) {
			loginCallback.onFailed(-1, "init params fail");
			return;
		}

		// If toString fails, the error is only logged and loginParams keeps its previous value.
		try {
			loginParams = jsonObject.toString();

		} catch (Exception e) {
			new DHException(e).log();
		}

		if (channelId == -1) {
			channelId = getConfigData(context).getInt("dh_channelId");

		}
		PlatformUtils.saveChannelId(context,channelId);

		CacheManager.put("login_channelId", String.valueOf(channelId));

		String channel = getConfigData(context).getString("dh_channelName");
		// For these four exact channel names, or any name containing the substring tested next,
		// the callback receives the shared loginResult as it stands. No server check runs, so that
		// result may still be empty.
		if ("dhunion".equals(channel) || "singlesdk".equals(channel) || "dicaitt".equals(channel) || "dianhuntt".equals(channel)) {
			loginCallback.onResult(loginResult);
		}else if(channel.contains("dianhun")){
			loginCallback.onResult(loginResult);
		}else {			
			// The cache flag must be exactly "true" to skip the check; any other value goes on to
			// checkLogin.
			String do_not_check_login = CacheManager.getString("dh_do_not_check_login");
			if(!TextUtils.isEmpty(do_not_check_login) && "true".equals(do_not_check_login)){
				loginCallback.onResult(loginResult);
			}else {
				checkLogin(context,channelId,loginurl,loginCallback);
			}
		}
	}

	/**
	 * Sends loginParams to the login-check API and branches on the response's "result". Only codes
	 * 11035, 11036, 20 and 11004 return early. Every other response, and any body that fails JSON
	 * parsing, goes through parseLoginResult below.
	 */
	public void checkLogin(final Context context ,int channelId,String loginurl, final LoginCallback loginCallback ) {
		DHAPI.loginCheck(context, channelId, loginParams,loginurl, new DHHttpCallBack<String>(context, false) {

			@Override
			public void onSuccess(String json) {
				Log.d("渠道loginCheck登录成功," + json);
				final JSONObject jobj;
				try {
					jobj = new JSONObject(json);
					int result = jobj.getInt("result");
					if (result == 11035) {
						// uid and token are captured here because the positive button's
						// cancellogoff request needs them after this method has returned.
						final String accountid = jobj.optString("uid", "");
						final String token = jobj.optString("token", "");
						// Ask the user whether to cancel the pending account
						// deletion and go on
						AlertDialog.Builder builder = new AlertDialog.Builder(context,
								android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						// ResourceLookup loads localized text by resource name, so these keys must
						// exist in the app's resources.
						String title = ResourceLookup.getString("dh_tips", context);
						String message = ResourceLookup.getString("dh_account_in_destory", context);
						String cancel = ResourceLookup.getString("dh_cancel", context);
						String ok = ResourceLookup.getString("dh_continue", context);
						AlertDialog alert = builder.setTitle(title)
								.setMessage(message)
								.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (loginCallback != null) {
											loginCallback.onFailed(-1, "force close");
										}
									}
								}).setPositiveButton(ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Call cancellogoff interface to cancel
										// the account deletion
										ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
										// The cancellogoff request takes the app id from the
										// cache, and the uid and token from the first check
										// response. It is posted to the address DHUrl returns for
										// guesturl.
										params.put("action", "cancellogoff");
										params.put("appid", CacheManager.getString("dh_appId"));
										params.put("accountid", accountid);
										params.put("token", token);
										String url = DHUrl.queryUrl(context, "guesturl", null);
										DHHttpUtils.post(context, url, params, new DHHttpCallBack<String>(context,
												false) {
											@Override
											public void onFailure(Throwable t, int errorNo, String strMsg) {
												// A network failure during cancellation is reported
												// as "force close", the same as the negative button.
												if (loginCallback != null) {
													loginCallback.onFailed(-1, "force close");
												}
											}

											@Override
											public void onSuccess(String json) {
												Log.d("cancellogoff result: " + json);
												try {
													JSONObject result = new JSONObject(json);
													int resultCode = result.getInt("resultCode");
													// Make sure cancel account
													// success, then use this
													// account login
													if (resultCode == 10000) {
														// These fields come from the original loginCheck
														// response (jobj), not from the cancellogoff reply.
														// This repeats parseLoginResult's mapping without
														// requiring result 1, because that response carried
														// 11035.
														final String accountid = jobj.optString("uid", "");
														String account = jobj.optString("uname", "");
														String loginType = jobj.optString("logintype","");
														String token = jobj.optString("token", "");
														String sign = jobj.optString("sign", "");
														String memo = jobj.optString("memo", "");
														String timestamp = jobj.optString("timestamp", "");
														String region = jobj.optString("region");
														String userinfo = jobj.optString("userinfo");
														Log.d("memo:" + memo);
														loginResult.clear();
														loginResult.logintype = loginType;
														loginResult.token = token;
														loginResult.sign = sign;
														loginResult.memo = memo;
														loginResult.timestamp = timestamp;
														loginResult.region = region;
														loginResult.userinfo = userinfo;
														// Visitor logins put the name and uid into
														// mobileinfo and guestid rather than into accountid
														// and account.
														if (loginType.equals("LoginType_Quick_Visitor")) {
															loginResult.mobileinfo = account;
															loginResult.guestid = accountid;
														} else {
															loginResult.accountid = accountid;
															loginResult.account = account;
														}
														// The check uses the local uid, not
														// loginResult.accountid, so visitor logins pass too.
														// Example: uid "0" still writes every field into
														// loginResult, but the callback gets onFailed.
														if (TextUtils.isEmpty(accountid)|| "0".equals(accountid)) {
															// accountid=null
															// or accountid=0,
															// represent login
															// failed
															if (loginCallback != null) {
																loginCallback.onFailed(-1, "force close");
															}
														} else {
															// The result is saved as JSON so that
															// buildTransData, postOrder and getPayTypes can read
															// it back through PlatformUtils.getLoginInfo.
															PlatformUtils.saveLoginInfo(context, DHJsonUtils.toJson(loginResult));
															if (loginCallback != null) {
																loginCallback.onResult(loginResult);
															}
														}
													} else {
														// Cancel account
														// failed, directly
														// callback error
														if (loginCallback != null) {
															loginCallback.onFailed(-1, json);
														}
													}
												} catch (JSONException e) {
													Log.e("DHPlatfromCfg loginCheck Exception:" + e.toString());
													if (loginCallback != null) {
														loginCallback.onFailed(-1, json);
													}
												}
											}
										});
									}
								}).create();
						// The outer onSuccess ends here; the login only completes once the user
						// presses one of the two buttons.
						alert.show();
						return;
					}
					if(jobj.optInt("result") == 11036){
						// Code 11036 shows a toast and fails with the raw response, without
						// touching loginResult.
						DHUIHelper.ShowToast(context, ResourceLookup.getString("dh_account_destoryed", context));
						Log.d("DHPlatform2dhunion guestLogin callback: {requestCode:"+ 1+ ",resultCode:" + 1 + ",resultData:" + json + "}");
						if (loginCallback != null) {
							loginCallback.onFailed(-1, json);
						}
						return;
					}
					if (result == 20 || result == 11004) {

						// Codes 20 and 11004 need an activation code. The raw response is
						// converted to a LoginReturn for ActivationCodeDialog.
						NativeLoginReturn nativeLoginReturn = DHJsonUtils.fromJson(json, NativeLoginReturn.class);
						LoginReturn loginReturn = PlatformUtils.toLoginReturn(nativeLoginReturn);
						ActivationCodeDialog dialog = ActivationCodeDialog.newInstance(loginReturn);
						dialog.setDialogCallBack(new ActivationCodeDialog.DialogCallBack() {
							@Override
							public void onSuccess() {
								if(loginCallback != null){
									try {
										// After activation succeeds, the kept response is
										// rewritten to result 1 so that parseLoginResult accepts
										// it. Its other fields stay as the server first sent them.
										jobj.put("result", 1);
									} catch (JSONException e) {
										Log.e("jobj put result exception:" + e.toString());
									}
									if (parseLoginResult(jobj.toString())) {
										PlatformUtils.saveLoginInfo(context, DHJsonUtils.toJson(loginResult));
										loginCallback.onResult(loginResult);
									} else {
										loginCallback.onFailed(-1, "激活失败:" + json);
									}
								}
							}
							@Override
							public void onFail() {
								if (loginCallback != null) {
									loginCallback.onFailed(-1, "账号未激活");
								}
							}
						});
						// The cast requires context to be an Activity; any other Context throws
						// ClassCastException here.
						dialog.showDialog((Activity) context, "activationCode");
						return;
					}

				} catch (JSONException e1) {
					// If the body is not JSON, parseLoginResult also fails and the resultInfo
					// lookup throws as well, so the callback ends with onFailed(-1, json).
					Log.e("DHPlatformCfg loginCheck exception:" + e1.toString());
				}
				// Plain path: success needs result 1 and a uid that is neither empty nor "0".
				if (parseLoginResult(json)) {
					PlatformUtils.saveLoginInfo(context, DHJsonUtils.toJson(loginResult));

					if (loginCallback != null) {
						loginCallback.onResult(loginResult);
					}
				} else {
					String resultInfo;
					try {
						// The server's resultInfo text is shown only when the key exists and is
						// not empty; a missing key just prints the stack trace.
						resultInfo = new JSONObject(json).getString("resultInfo");
						if (!TextUtils.isEmpty(resultInfo)) {
							DHUIHelper.ShowToast(context, resultInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (loginCallback != null) {
						loginCallback.onFailed(-1, json);
					}
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);

				// The connection notice shows strMsg. The callback always receives -1 rather than
				// errorNo.
				DHUIHelper.showConnectionFailed(context, strMsg);

				if (loginCallback != null) {
					loginCallback.onFailed(-1, strMsg);
				}
			}
		});

	}

	/**
	 * 身份认证接口调用
	 * 
	 * @param context
	 */
	public void checkIdCard(final Context context,String cpdata, final LoginCallback loginCallback) {
		
		// Adds the uid and token from the in-memory login result into the caller's cpdata JSON and
		// posts it with the app, channel and debug flag. If cpdata is not a JSON object, the
		// callback fails with the parse message and no request is sent.
		Bundle bundle = DHFramework.getInstance().getConf(context).DATA;
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		int channelId = bundle.getInt("dh_channelId");
		int gameId = getConfigData(context).getInt("dh_appId");
		
		params.put("action", "checkIDCard");

		try {
			JSONObject obj = new JSONObject(cpdata);
			obj.put("uid", getLoginResult().accountid + "");
			obj.put("token", getLoginResult().token);
			params.put("cpdata", obj.toString());
			
			params.put("appid", gameId+"");
			params.put("channel", channelId + "");
			// isdebug carries the dh_eng config flag as the text "true" or "false".
			params.put("isdebug", bundle.getBoolean("dh_eng")+ "");
		} catch (JSONException e) {
			e.printStackTrace();
			if (loginCallback != null) {
				loginCallback.onFailed(-1, e.getMessage());
			}
			return;
		}

		String loginurl = DHUrl.loginCheckUrl(context);
		DHHttpUtils.post(context,loginurl, params, new DHHttpCallBack<String>(context, false) {
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				int result = -1;
				try {
					// A missing result key, or a body that is not JSON, leaves -1, which is then
					// passed to onFailed as the code.
					result = new JSONObject(json).optInt("result", -1);
				} catch (JSONException e) {
					Log.e("checkIDCard result is not json: " + json);
				}
				if (loginCallback != null) {
					if (result == 1) {
						// On success the caller gets the shared login result, which this call does
						// not change.
						loginCallback.onResult(getLoginResult());
					} else {
						loginCallback.onFailed(result, json);
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (loginCallback != null) {
					loginCallback.onFailed(errorNo, strMsg);
				}
			}
		});
	}

	// Fills the shared login result; true only when the response carries a
	// usable account id
	private boolean parseLoginResult(String json) {
		boolean result = false;
		try {
			JSONObject jobj = new JSONObject(json);
			// A missing "result" key throws, which is logged and returns false. A result other
			// than 1 returns false and leaves loginResult untouched.
			if (jobj.getInt("result") == 1) {
				String accountid = jobj.optString("uid", "");
				String account = jobj.optString("uname", "");
				String loginType = jobj.optString("logintype","");
				String token = jobj.optString("token", "");
				String sign = jobj.optString("sign", "");
				String memo = jobj.optString("memo", "");
				String timestamp = jobj.optString("timestamp", "");
				String region = jobj.optString("region");
				String userinfo = jobj.optString("userinfo");
				Log.d("memo:" + memo);

				// Clearing first keeps fields of an earlier login, such as guestid after an
				// account login, from surviving into this one. It also means a false return after
				// this point leaves loginResult half refilled.
				loginResult.clear();

				loginResult.logintype = loginType;
				loginResult.token = token;
				loginResult.sign = sign;
				loginResult.memo = memo;
				loginResult.timestamp = timestamp;
				loginResult.region = region;
				loginResult.userinfo = userinfo;
				if (loginType.equals("LoginType_Quick_Visitor")) {// visitor logins keep the name as mobile info
					loginResult.mobileinfo = account;
					loginResult.guestid = accountid;
				} else {
					loginResult.accountid = accountid;
					loginResult.account = account;
				}

				result = true;
				if (TextUtils.isEmpty(accountid)
						|| "0".equals(accountid)) {
					// accountid=null or accountid=0, represent login failed
					result = false;
				}
			}
		} catch (JSONException e) {
			new DHException(e).log();
		}
		return result;
	}

	/**
	 * Turns caller pay info into the DHTransData used by the pay flows. An empty payurl selects
	 * the request-order URL and channelId -1 selects the channel saved at login. The config app id
	 * is used unless the pay info carries its own non-empty gameid.
	 */
	private DHTransData buildTransData(Context context, int channelId, String payurl, DHPlatformPayInfo dalvadexPayInfo) {
		if (DHTextUtils.isEmpty(payurl)) {
			payurl = DHUrl.getRequestOrderUrl(context);
		}

		if (channelId == -1) {
			channelId = PlatformUtils.getChannelId(context);
		}

		int gameId = getConfigData(context).getInt("dh_appId");
		int areaId = dalvadexPayInfo.getAreaId();
		String uid = dalvadexPayInfo.getUid();
		String roleId = dalvadexPayInfo.getRoleId();
		String proId = dalvadexPayInfo.getProId();
		int proNum = dalvadexPayInfo.getProNum();
		int price = dalvadexPayInfo.getPrice();

		DHTransData data = new DHTransData();
		data.setGameid(gameId + "");
		if (!DHTextUtils.isEmpty(dalvadexPayInfo.getGameid())) {
			data.setGameid(dalvadexPayInfo.getGameid());
		}

		Log.e("支付游戏ID:" + dalvadexPayInfo.getGameid());

		data.setAreaid(areaId + "");
		data.setUserid(uid);
		data.setUsername(dalvadexPayInfo.getUname());
		data.setRoleid(roleId);
		data.setProid(proId + "");
		data.setProname(dalvadexPayInfo.getProName());
		data.setPronum(proNum + "");
		data.setPrice(price + "");
		data.setChannel(channelId + "");
		data.setMemo(dalvadexPayInfo.getMemo());
		data.setSdkmemo(dalvadexPayInfo.getSdk_memo());

		data.setPayurl(payurl);

		data.setSdkClientOrder(dalvadexPayInfo.getSdkClientOrder());
		data.setOriPayInfo(new Gson().toJson(dalvadexPayInfo));

		int serverId = getConfigData(context).getInt("dh_serverId");
		// Only these two server ids set retryCount to 3; otherwise it keeps DHTransData's default,
		// which decides how many retries the send methods make.
		if ((serverId == 9999) || (serverId == 8888)) {
			data.retryCount = 3;
		}

		data.currency = dalvadexPayInfo.getCurrency();

		data.remark = dalvadexPayInfo.getRemark();
		int region = dalvadexPayInfo.getRegion();
		// dh_mode defaults to 1 when the key is absent.
		int mode = DHFramework.getInstance().getConf(context).DATA.getInt("dh_mode", 1);
		String loginInfo = PlatformUtils.getLoginInfo(context);
		Gson gson = new Gson();
		DHPlatformLoginResult dalvadexResult = null;
		try {
			// Gson returns null for a null or empty string. The toString on the next line then
			// throws, the catch below absorbs it, and dalvadexResult stays null.
			dalvadexResult = gson.fromJson(loginInfo, DHPlatformLoginResult.class);
			Log.d("pay order request local logininfo  success  " + dalvadexResult.toString());

		} catch (Exception e) {
			Log.w("pay order wrrang  request local logininfo  fail  ");
		}

		// Without saved login info, data.region keeps its default. Example: saved region empty,
		// pay region -1 and dh_mode 2 give 2. A saved region "3" gives 3 whatever the pay info
		// says. A saved region must be numeric text, because parseInt here is not guarded.
		if (dalvadexResult != null) {

			if (TextUtils.isEmpty(dalvadexResult.region)) {

				data.region = region != -1 ? region : mode;

				Log.w("pay order region of meta  region ==   " + region);

			} else {
				Log.d("pay order region  setting of logininfo  region  == " + dalvadexResult.region);
				data.region = Integer.parseInt(dalvadexResult.region);
			}

		}
		Log.d("request order:" + data.toString());

		return data;
	}

	/**
	 * -1 and "" select the saved channel id and the default request-order URL in buildTransData.
	 */
	public void pay(Context context, DHPlatformPayInfo dalvadexPayInfo, TransDataCallback orderCallback) {
		payWithChannel(context, -1, "", dalvadexPayInfo, orderCallback);
	}

	/**
	 * The loading dialog is shown before the openPay check, so every path, including a closed pay
	 * system, must dismiss it. openPay defaults to true.
	 */
	public void payWithChannel(final Context context, int channelId, String url, DHPlatformPayInfo dalvadexPayInfo,
			final TransDataCallback orderCallback) {

		final LoadingDialog dialog = new LoadingDialog(context);
		dialog.showDialog();
		boolean openPay = getConfigData(context).getBoolean("openPay", true);
		if (!openPay) {
			dialog.dismissDialog();
			orderCallback.onFailed(-1, "充值系统已关闭");
		} else {
			final DHTransData data = buildTransData(context, channelId, url, dalvadexPayInfo);

			sendOrderRequest(context, orderCallback, dialog, data);
		}
	}

	public void sendOrderRequest(final Context context, final TransDataCallback orderCallback, final LoadingDialog dialog,
			final DHTransData data) {
		// Posts the request-order field set with no HTTP dialog. Success needs a non-empty
		// dh_order, which is written into data before the caller receives it.
		requestOrder(context, data, true,false, new OrderCallback() {
			@Override
			public void onResult(DHPlatformOrderResult orderResult) {
				String order = orderResult.getDh_order();
				dialog.dismissDialog();

				if (!DHTextUtils.isEmpty(order)) {
					data.dhorder = order;
					data.isSDKOrder = false;

					orderCallback.onResult(data);
				} else {
					DHUIHelper.ShowToast(context, ResourceLookup.getString("dh_err_add_order", context));
					orderCallback.onFailed(-1, "add requested order db failed");
				}
			}

			@Override
			public void onFailed(int errorNo, String strMsg) {
				// The same callback object is passed to each retry, so the count keeps falling.
				// Example: retryCount 3 gives three retries 1 s apart, four attempts in all,
				// before the caller sees the failure. The loading dialog stays open until then.
				data.retryCount--;
				if (data.retryCount >= 0) {
					retryTransaction(context, data, true, false, this);
				} else {
					DHUIHelper.showConnectionFailed(context, strMsg);
					dialog.dismissDialog();
					orderCallback.onFailed(errorNo, strMsg);
				}
			}
		});
	}

	/**
	 * Uses the legacy flow, which also stores the returned order locally.
	 */
	public void payOrder(Context context, DHPlatformPayInfo dalvadexPayInfo, TransDataCallback orderCallback) {
		payOrderWithChannel(context, -1, "", dalvadexPayInfo, orderCallback);
	}

	/**
	 * Unlike payOrder, this passes the caller's OrderCallback straight to the request.
	 */
	public void payOrderCallback(Context context, DHPlatformPayInfo dalvadexPayInfo, OrderCallback orderCallback) {
		payOrderWithChannelCallback(context, -1, "", dalvadexPayInfo, orderCallback);
	}

	/**
	 * Same checks as payWithChannel, but the order goes through sendOrderRequestLegacy.
	 */
	public void payOrderWithChannel(final Context context, int channelId, String payurl,
			DHPlatformPayInfo dalvadexPayInfo, final TransDataCallback orderCallback) {

		final LoadingDialog dialog = new LoadingDialog(context);
		dialog.showDialog();
		boolean openPay = getConfigData(context).getBoolean("openPay", true);
		if (!openPay) {
			dialog.dismissDialog();
			orderCallback.onFailed(-1, "充值系统已关闭");
		} else {
			final DHTransData data = buildTransData(context, channelId, payurl, dalvadexPayInfo);

			sendOrderRequestLegacy(context, orderCallback, dialog, data);
		}
	}

	/**
	 * Shows no loading dialog and checks neither init nor openPay. The HTTP callback's dialog flag
	 * is on. The caller's callback goes straight to requestOrder, so failures are not retried.
	 */
	public void payOrderWithChannelCallback(final Context context, int channelId, String payurl,
			DHPlatformPayInfo dalvadexPayInfo, final OrderCallback orderCallback) {

		final DHTransData data = buildTransData(context, channelId, payurl, dalvadexPayInfo);

		requestOrder(context, data, true,true, orderCallback);
	}

	private void sendOrderRequestLegacy(final Context context, final TransDataCallback orderCallback,
			final LoadingDialog dialog, final DHTransData data) {
		requestOrder(context, data, true, false,new OrderCallback() {
			@Override
			public void onResult(DHPlatformOrderResult orderResult) {
				// A returned order is cached under orderId and saved with TransDbHelper.saveOrder.
				// The caller succeeds only when that insert returns a row id above 0. An empty
				// order keeps rowId at 0, so it also ends in onFailed after being logged with
				// error_code orderNull.
				String order = orderResult.getDh_order();

				long rowId = 0;

				if (!DHTextUtils.isEmpty(order)) {
					data.dhorder = order;
					CacheManager.put("orderId", order);
					data.isSDKOrder = false;

					rowId = TransDbHelper.getInstance(context).saveOrder(data);

					DHLogger.d("530002::SDK_CLIENT_PAY_ORDER_SUCC", "401",
							DHLogJson.Json().log(order).data("ori_pay_info", data.getOriPayInfo())
									.data("sdk_client_order", data.getSdkClientOrder())
									.data("sdk_server_order", order).data("cp_memo", data.getMemo()).toJson());

				} else {
					Gson gson = new Gson();
					SDKCallbackBean bean = new SDKCallbackBean();
					bean.setResult(gson.toJson(orderResult));
					String errMsg = new Gson().toJson(bean);

					DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
							DHLogJson.Json().log(errMsg).data("ori_pay_info", data.getOriPayInfo())
									.data("sdk_client_order", data.getSdkClientOrder()).data("error_code", "orderNull")
									.data("error_msg", "orderNull").data("cp_memo", data.getMemo()).toJson());
				}

				// The dialog is dismissed after the database write and before the caller is
				// notified.
				dialog.dismissDialog();

				if (rowId > 0) {
					orderCallback.onResult(data);
				} else {
					DHUIHelper.ShowToast(context, ResourceLookup.getString("dh_err_add_order", context));
					orderCallback.onFailed(-1, "add requested order db failed");
				}
			}

			@Override
			public void onFailed(int errorNo, String strMsg) {
				// Retries follow the same countdown as sendOrderRequest. The failure log is
				// written only once the retries are used up.
				data.retryCount--;
				if (data.retryCount >= 0) {
					retryTransaction(context, data, true,false, this);
				} else {
					DHUIHelper.showConnectionFailed(context, strMsg);
					dialog.dismissDialog();
					orderCallback.onFailed(errorNo, strMsg);

					SDKCallbackBean bean = new SDKCallbackBean();
					bean.setErrCode(errorNo + "");
					bean.setErrMsg(strMsg);
					String errMsg = new Gson().toJson(bean);

					DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
							DHLogJson.Json().log(errMsg).data("ori_pay_info", data.getOriPayInfo())
									.data("sdk_client_order", data.getSdkClientOrder()).data("error_code", errorNo + "")
									.data("error_msg", strMsg).data("cp_memo", data.getMemo()).toJson());
				}
			}
		});
	}

	/**
	 * Reuses an existing DHTransData: it switches to the order URL, resets retryCount to 3 and
	 * takes the region from RegionHelper. postOrder later replaces that region with the saved
	 * login region when one exists. isRequestOrder false sends the server field set.
	 */
	public void verifyOrder(final Context context, final DHTransData data, final OrderCallback orderCallback) {

		final LoadingDialog dialog = new LoadingDialog(context);
		dialog.showDialog();

		data.setPayurl(DHUrl.getOrderUrl(context));
		data.retryCount = 3;
		data.region = RegionHelper.getRegion(context);

		Log.d("verify order:" + data.toString());

		requestOrder(context, data, false,false, new OrderCallback() {
			@Override
			public void onResult(DHPlatformOrderResult orderResult) {
				dialog.dismissDialog();

				orderCallback.onResult(orderResult);
			}

			@Override
			public void onFailed(int errorNo, String strMsg) {
				data.retryCount--;
				if (data.retryCount >= 0) {
					retryTransaction(context, data, false,false, this);
				} else {
					// The connection notice uses the application context rather than the passed
					// one.
					DHUIHelper.showConnectionFailed(context.getApplicationContext(), strMsg);
					dialog.dismissDialog();
					orderCallback.onFailed(errorNo, strMsg);
				}
			}
		});
	}

	/**
	 * Shows no dialog and does not reset the region. With retryCount 10 and a 4 s delay it makes
	 * up to 11 attempts with about 40 s of waits before onFailed.
	 */
	public void verifyOrderRetry(final Context context, final DHTransData data,
			final OrderCallback orderCallback) {
		data.setPayurl(DHUrl.getOrderUrl(context));
		data.retryCount = 10;

		requestOrder(context, data, false,false, new OrderCallback() {
			@Override
			public void onResult(DHPlatformOrderResult orderResult) {
				orderCallback.onResult(orderResult);
			}

			@Override
			public void onFailed(int errorNo, String strMsg) {
				data.retryCount--;
				if (data.retryCount >= 0) {
					retryTransactionAfter(context, data, 4 * 1000, this);
				} else {
					orderCallback.onFailed(errorNo, strMsg);
				}
			}
		});
	}

	public void verifyGoogleOrder(final Context context, final DHTransData data,
			final OrderCallback orderCallback) {
		data.setPayurl(DHUrl.getOrderUrl(context));
		// retryCount 2 with a 4 s delay allows three attempts in all.
		data.retryCount = 2;

		Log.d("VerifyGoogleOrder url:" + data.getPayurl());

		requestOrder(context, data,false, false,new OrderCallback() {
			@Override
			public void onResult(DHPlatformOrderResult orderResult) {
				Log.d("VerifyGoogleOrder onresult:" + orderResult.getResult());

				orderCallback.onResult(orderResult);
			}

			@Override
			public void onFailed(int errorNo, String strMsg) {
				data.retryCount--;
				if (data.retryCount >= 0) {
					retryTransactionAfter(context, data, 4 * 1000, this);
				} else {
					Log.d("VerifyGoogleOrder onFailed:" + errorNo + ",msg:" + strMsg);
					orderCallback.onFailed(errorNo, strMsg);
				}
			}
		});
	}

	/**
	 * isRequestOrder false makes createOrder post the server field set.
	 */
	public void createCpOrder(Context context, DHPlatformPayInfo dalvadexPayInfo, OrderCallback orderCallback) {
		createOrder(context, -1, "", dalvadexPayInfo, false, orderCallback);
	}

	public void createCpOrderWithChannel(Context context, int channelId, String payurl,
			DHPlatformPayInfo dalvadexPayInfo, final OrderCallback orderCallback) {
		createOrder(context, channelId, payurl, dalvadexPayInfo, false, orderCallback);
	}

	/**
	 * Checks init and openPay, then picks one of two paths. With isCP set in the config, the order
	 * goes to submitCpOrder; that path uses neither the local transaction store, the loading
	 * dialog nor payurl. Otherwise the order is built inline, stored, posted and retried. An empty
	 * payurl here selects the order URL, not the request-order URL that buildTransData uses.
	 */
	public void createOrder(final Context context, int channelId, String payurl,
			final DHPlatformPayInfo dalvadexPayInfo, boolean isRequestOrder, final OrderCallback orderCallback) {
		if (!isInitialized(context)) {
			orderCallback.onFailed(-1, "init params fail");
			return;
		}

		boolean openPay = getConfigData(context).getBoolean("openPay", true);
		if (!openPay) {
			orderCallback.onFailed(-1, "充值系统已关闭");
			return;
		} else {
			if (DHTextUtils.isEmpty(payurl)) {
				payurl = DHUrl.getOrderUrl(context);
			}

			boolean isCp = getConfigData(context).getBoolean("isCP", false);
			Log.e("isCp:" + isCp);
			if (isCp) {
				submitCpOrder(context, channelId, dalvadexPayInfo, true, orderCallback);
			} else {
				final LoadingDialog dialog = new LoadingDialog(context);
				dialog.showDialog();

				int gameId = getConfigData(context).getInt("dh_appId");
				int areaId = dalvadexPayInfo.getAreaId();
				String uid = dalvadexPayInfo.getUid();
				String roleId = dalvadexPayInfo.getRoleId();
				String proId = dalvadexPayInfo.getProId();
				int proNum = dalvadexPayInfo.getProNum();
				int price = dalvadexPayInfo.getPrice();
				if (channelId == -1) {
					channelId = PlatformUtils.getChannelId(context);
				}

				DHTransData data = new DHTransData();
				data.setGameid(gameId + "");
				data.setAreaid(areaId + "");
				data.setUserid(uid);
				data.setUsername(dalvadexPayInfo.getUname());
				data.setRoleid(roleId);
				data.setProid(proId + "");
				data.setProname(dalvadexPayInfo.getProName());
				data.setPronum(proNum + "");
				data.setPrice(price + "");
				data.setChannel(channelId + "");
				data.setMemo(dalvadexPayInfo.getMemo());

				data.remark = dalvadexPayInfo.getRemark();

				data.setSdkmemo(dalvadexPayInfo.getSdk_memo());
				data.currency = dalvadexPayInfo.getCurrency();
				data.setSdkClientOrder(dalvadexPayInfo.getSdkClientOrder());
				data.setPayurl(payurl);

				data.setOriPayInfo(new Gson().toJson(dalvadexPayInfo));

				// Store the pending transaction before sending it
				long rowId = TransDbHelper.getInstance(context).addTrans(data);
				// The id is set only when the insert succeeded; otherwise deleteTrans below
				// receives whatever id DHTransData held by default.
				if (rowId > 0) {
					data.setId(rowId);
				}

				int serverId = getConfigData(context).getInt("dh_serverId");
				if ((serverId == 9999) || (serverId == 8888)) {
					data.retryCount = 3;
				}

				Log.d("add current trans, " + data);

				// Unlike buildTransData, this path sets neither the region nor a pay-info gameid
				// override; postOrder still fills the region from the saved login info.
				requestOrder(context, data,isRequestOrder, false, new OrderCallback() {
					@Override
					public void onResult(DHPlatformOrderResult orderResult) {
						// The stored transaction is removed only on success; after the retries are
						// used up on failure, it stays in the database.
						TransDbHelper.getInstance(context).deleteTrans(data.getId());
						Log.d("del current trans, " + data);

						dialog.dismissDialog();
						orderCallback.onResult(orderResult);

						DHLogger.d("530002::SDK_CLIENT_PAY_ORDER_SUCC", "401",
								DHLogJson.Json().log(orderResult.getDh_order())
										.data("ori_pay_info", data.getOriPayInfo())
										.data("sdk_client_order", data.getSdkClientOrder())
										.data("sdk_server_order", orderResult.getDh_order())
										.data("cp_memo", data.getMemo()).toJson());
					}

					@Override
					public void onFailed(int errorNo, String strMsg) {
						data.retryCount--;

						if (data.retryCount >= 0) {
							retryTransaction(context, data, false,false, this);
						} else {
							SDKCallbackBean bean = new SDKCallbackBean();
							bean.setErrCode(errorNo + "");
							bean.setErrMsg(strMsg);
							String errMsg = new Gson().toJson(bean);

							DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
									DHLogJson.Json().log(errMsg).data("ori_pay_info", data.getOriPayInfo())
											.data("sdk_client_order", data.getSdkClientOrder())
											.data("cp_memo", data.getMemo()).data("error_code", errorNo + "")
											.data("error_msg", strMsg).toJson());
							// strMsg is the raw response body when postOrder got a result other
							// than 1, and the network error text otherwise. For -2, the "msg"
							// field is shown, or a fixed notice that payment is closed. Other
							// codes show "msg" or fall back to the connection-failed notice.
							if (errorNo == -2) {
								try {
									JSONObject result = new JSONObject(strMsg);
									String msg = result.optString("msg", "");
									if (msg.length() != 0) {
										DHUIHelper.ShowToast(context, msg);
									} else {
										DHUIHelper.ShowToast(context, "当前游戏已关闭充值");
									}
								} catch (JSONException e) {
									Log.e("返回数据不是json");
									DHUIHelper.ShowToast(context, "当前游戏已关闭充值");
								}
							} else {
								try {
									JSONObject result = new JSONObject(strMsg);
									String msg = result.optString("msg", "");
									if (msg.length() != 0) {
										DHUIHelper.ShowToast(context, msg);
									} else {
										DHUIHelper.showConnectionFailed(context, strMsg);
									}
								} catch (JSONException e) {
									Log.d(e.toString());
									Log.e("返回数据不是json:" + strMsg);
									DHUIHelper.showConnectionFailed(context, strMsg);
								}
							}
							// The dialog is dismissed only after the last retry fails.
							dialog.dismissDialog();
							orderCallback.onFailed(errorNo, strMsg);

						}
					}
				});
			}
		}
	}

	/**
	 * Runs on DHPlatform's transaction executor, sleeps 1 s, then repeats requestOrder with the
	 * same callback so its retry countdown carries on. If the sleep is interrupted, the attempt is
	 * only logged and the callback is not called for it.
	 */
	private void retryTransaction(final Context context, final DHTransData data, final boolean isRequestOrder,
			final boolean isShowDialog, final OrderCallback orderCallback) {
		DHPlatform.getInstance().executeTransThread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					Log.d("retry current trans, delay: " + 1000 + "ms, " + data);

					requestOrder(context, data, isRequestOrder, isShowDialog, orderCallback);
				} catch (InterruptedException e) {
					Log.e("interrupt upload, delay: " + 1000 + "ms, " + data);
				}
			}
		});
	}

	/**
	 * Like retryTransaction, but with a caller-chosen delay. It always sends the server field set
	 * with no dialog, which matches the verify flows that use it.
	 */
	private void retryTransactionAfter(final Context context, final DHTransData data, final long delay,
			final OrderCallback callback) {
		DHPlatform.getInstance().executeTransThread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
					Log.d("tryUpload, sleep: " + delay + "ms, " + data);

					requestOrder(context, data, false,false, callback);
				} catch (InterruptedException e) {
					Log.e("interrupt upload, delay:" + delay + "ms, " + data);
				}
			}
		});
	}

	/**
	 * Posts a fixed field set straight to the CP order URL, with no DHTransData, local store or
	 * retries. isShowDialog controls the HTTP callback's dialog. Success needs result 1 in the
	 * Gson-parsed response.
	 */
	public void submitCpOrder(final Context context, int channelId, final DHPlatformPayInfo dalvadexPayInfo,
			boolean isShowDialog, final OrderCallback orderCallback) {

		int gameId = getConfigData(context).getInt("dh_appId");
		String proId = dalvadexPayInfo.getProId();
		int price = dalvadexPayInfo.getPrice();

		String cpOrderId = dalvadexPayInfo.getCpOrderId();

		String uid = dalvadexPayInfo.getUid();
		String roleId = dalvadexPayInfo.getRoleId();
		int areaId = dalvadexPayInfo.getAreaId();
		if (channelId == -1) {
			channelId = PlatformUtils.getChannelId(context);
		}

		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("areaid", areaId + "");
		params.put("userid", uid + "");
		params.put("roleid", roleId);
		params.put("proid", proId);
		params.put("proname", dalvadexPayInfo.getProName());
		params.put("price", price + "");

		params.put("memo", dalvadexPayInfo.getMemo());

		params.put("remark", dalvadexPayInfo.getRemark());

		params.put("sdkmemo", dalvadexPayInfo.getSdk_memo() + "");

		params.put("cp_order_id", cpOrderId);
		params.put("channel", channelId + "");
		params.put("gameid", gameId + "");
		params.put("ip", DHDeviceUtils.getLocalHostIp());
		String appkey = "YOUR_APP_KEY";
		Log.d("s:" + gameId + ".areaId." + uid + "." + roleId + "." + proId + ".proNum." + price + "." + channelId);

		// The sign is the MD5 of a dot-joined string of game id, fixed text, uid, role id, product
		// id, fixed text, price, channel id and appkey. Changing any part or its order changes the
		// sign.
		String sign = DHSecurityUtils
				.getMd5(gameId + "." + "areaId" + "." + uid + "." + roleId + "." + proId + "." + "proNum" + "." + price
						+ "." + channelId + "." + appkey);
		params.put("sign", sign);
		// Currency is always sent as CNY, whatever the pay info's currency.
		params.put("currency", "CNY");
		params.put("region", dalvadexPayInfo.getRegion() + "");

		String payurl = DHUrl.getCPOrderUrl(context);

		final String oriPayInfo = new Gson().toJson(dalvadexPayInfo);

		DHHttpUtils.post(context, payurl, params, new DHHttpCallBack<String>(context, isShowDialog) {
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);

				Gson gson = new Gson();

				try {
					// A body that Gson parses to null gives result -1 and is treated as a failure.
					DHPlatformOrderResult orderResult = gson.fromJson(json, DHPlatformOrderResult.class);

					int result = -1;
					if (orderResult != null) {
						result = orderResult.getResult();
					}

					if (orderCallback != null) {
						if (result == 1) {
							orderCallback.onResult(orderResult);

							DHLogger.d("530002::SDK_CLIENT_PAY_ORDER_SUCC", "401",
									DHLogJson.Json().log(orderResult.getDh_order()).data("ori_pay_info", oriPayInfo)
											.data("sdk_client_order", dalvadexPayInfo.getSdkClientOrder())
											.data("sdk_server_order", orderResult.getDh_order())
											.data("cp_memo", dalvadexPayInfo.getMemo()).toJson());
						} else {
							SDKCallbackBean bean = new SDKCallbackBean();
							bean.setResult(json);
							bean.setErrCode(result + "");
							String errMsg = new Gson().toJson(bean);

							DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
									DHLogJson.Json().log(errMsg).data("ori_pay_info", oriPayInfo)
											.data("sdk_client_order", dalvadexPayInfo.getSdkClientOrder())
											.data("cp_memo", dalvadexPayInfo.getMemo()).data("error_code", result + "")
											.data("error_msg", json).toJson());

							// For -2, the "msg" field is toasted, or a fixed closed-payment text.
							// Other codes toast "msg" only when present. Each result other than 1
							// calls onFailed once, with the raw body.
							if (result == -2) {
								try {
									JSONObject jobj = new JSONObject(json);
									String msg = jobj.optString("msg", "");
									if (msg.length() != 0) {
										DHUIHelper.ShowToast(context, msg);
									} else {
										DHUIHelper.ShowToast(context, "当前游戏已关闭充值");
									}
								} catch (JSONException e) {
									Log.e("返回数据不是json");
									DHUIHelper.ShowToast(context, "当前游戏已关闭充值");
								}
								orderCallback.onFailed(result, json);
							} else {
								try {
									JSONObject jobj = new JSONObject(json);
									String msg = jobj.optString("msg", "");
									if (msg.length() != 0) {
										DHUIHelper.ShowToast(context, msg);
										orderCallback.onFailed(result, json);
									} else {
										orderCallback.onFailed(result, json);
									}
								} catch (JSONException e) {
									Log.e("返回数据不是json");
									orderCallback.onFailed(result, json);
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception lands here, including one thrown by orderCallback.onResult. In
					// that case onFailed follows a call to onResult.
					new DHException().log();

					if (orderCallback != null) {
						orderCallback.onFailed(-1, e.getLocalizedMessage());
					}

					SDKCallbackBean bean = new SDKCallbackBean();
					bean.setResult(json);
					bean.setErrMsg(e.toString());
					String errMsg = new Gson().toJson(bean);

					DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
							DHLogJson.Json().log(errMsg).data("ori_pay_info", oriPayInfo)
									.data("sdk_client_order", dalvadexPayInfo.getSdkClientOrder())
									.data("cp_memo", dalvadexPayInfo.getMemo()).data("error_code", "exception")
									.data("error_msg", json).toJson());
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);

				if (orderCallback != null) {
					orderCallback.onFailed(errorNo, strMsg);
				}

				SDKCallbackBean bean = new SDKCallbackBean();
				bean.setErrCode(errorNo + "");
				bean.setErrMsg(strMsg);
				String errMsg = new Gson().toJson(bean);

				DHLogger.e("530003::SDK_CLIENT_PAY_ORDER_FAIL", "401",
						DHLogJson.Json().log(errMsg).data("ori_pay_info", oriPayInfo)
								.data("sdk_client_order", dalvadexPayInfo.getSdkClientOrder())
								.data("cp_memo", dalvadexPayInfo.getMemo()).data("error_code", errorNo + "")
								.data("error_msg", strMsg).toJson());
			}
		});
	}

	/**
	 * Posts without extra fields; isRequestOrder chooses which DHTransData field set is sent.
	 */
	public void requestOrder(Context context, DHTransData data,boolean isRequestOrder,boolean isShowDialog, final OrderCallback orderCallback) {
		postOrder(context, data, null,isRequestOrder,isShowDialog, orderCallback);
	}

	/**
	 * Fills missing fields from the saved login info, chooses the field set, adds other_params and
	 * the token, and posts to data's pay URL. A result of 1 calls onResult; any other result, or a
	 * network error, calls onFailed.
	 */
	public void postOrder(final Context context, DHTransData data,
			ConcurrentHashMap<String, String> other_params ,boolean isRequestOrder,boolean isShowDialog, final OrderCallback orderCallback) {

		String loginInfo = PlatformUtils.getLoginInfo(context);
		Gson gson = new Gson();
		DHPlatformLoginResult dalvadexResult = null;
		try {
			dalvadexResult = gson.fromJson(loginInfo, DHPlatformLoginResult.class);
			Log.d("pay order request local logininfo  success  " + dalvadexResult.toString());
		} catch (Exception e) {
			Log.w("pay order wrrang  request local logininfo  fail  ");
		}

		if (dalvadexResult != null) {
			if (!TextUtils.isEmpty(dalvadexResult.region)) {
				// The saved login region replaces any region the caller set on data. Example:
				// verifyOrder's RegionHelper value is overwritten whenever the saved info has a
				// region.
				data.region = Integer.parseInt(dalvadexResult.region);
			}

			//补充UID和UName
			if(TextUtils.isEmpty(data.getUserid())){
				Log.d("userid 为空 , 使用最后一次登录保存的uid:"+dalvadexResult.accountid);
				// The fallback user id and name come from the saved account fields and are used
				// only when data's own values are empty.
				data.setUserid(dalvadexResult.accountid);
			}
			if(TextUtils.isEmpty(data.getUsername())){
				data.setUsername(dalvadexResult.account);
			}
			

		}
		ConcurrentHashMap<String, String> requestOrderData;
		
		if(isRequestOrder){
			requestOrderData = data.getRequestOrderData();
	    }else{
	    	requestOrderData = data.getServerData();
	    }

		// The event is logged before other_params and the token are added, so the logged data
		// holds neither.
		DHLogAgent.getInstance().onEvent(context, "Event_Pay", 	"requestorder:" + isRequestOrder,
				requestOrderData.toString(), 
				data.getUserid(),
				data.getAreaid(),
				data.getRoleid());
		
		if (other_params != null) {
			Log.d("添加额外的请求字段");
			requestOrderData.putAll(other_params);			
		}

		Log.d("token:"+loginResult.token);
		
		// The token comes from the in-memory loginResult, not from the saved copy.
		// ConcurrentHashMap rejects null values, so a null token throws here.
		requestOrderData.put("token", loginResult.token);
		requestOrderData.put("platform_version", platformVersion);

		DHHttpUtils.post(context, data.getPayurl(), requestOrderData,
				new DHHttpCallBack<String>(context, isShowDialog) {

					@Override
					public void onSuccess(String json) {
						super.onSuccess(json);

						Log.d("getOrder result:" + json);

						if (TextUtils.isEmpty(json)) {
							DHUIHelper.ShowToast(context, "下单失败");
						} else {
							Gson gson = new Gson();

							try {
								DHPlatformOrderResult orderResult = gson
										.fromJson(json, DHPlatformOrderResult.class);

								int result = -1;
								if (orderResult != null) {
									result = orderResult.getResult();
								}

								if (orderCallback != null) {
									// A response with a result other than 1 also reaches onFailed,
									// so the callers' retry countdowns repeat server rejections as
									// well as network errors.
									if (result == 1) {
										orderCallback.onResult(orderResult);
									} else {
										orderCallback.onFailed(result, json);
									}

									// The server's msg is toasted after the callback for every
									// result except -200.
									if (!TextUtils.isEmpty(orderResult.getMsg()) && result != -200) {
										DHUIHelper.ShowToast(
												context, orderResult.getMsg());
									}
								}
							}catch (JsonSyntaxException e) {
								// Only Gson syntax errors are caught here; onFailed gets -1 and
								// the exception message.
								new DHException(e).log();

								if (orderCallback != null) {
									orderCallback.onFailed(-1, e.getLocalizedMessage());
								}
							}
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);

						Log.d("getOrder onFailure:" + errorNo + ",msg:" + strMsg);

						if (orderCallback != null) {
							orderCallback.onFailed(errorNo, strMsg);
						}
					}
				});
	}

	/**
	 * The message is toasted only in dh_eng mode and when it is not empty; it is logged in every
	 * case.
	 */
	private void logPayFailure(Context context, int errorNo, String strMsg) {
		if (getConfigData(context).getBoolean("dh_eng", false) && !TextUtils.isEmpty(strMsg)) {
			DHUIHelper.ShowToast(context, strMsg);
		}

		Log.e("失败code:" + errorNo + "|msg:" + strMsg);
	}

	/**
	 * Gathers the pay-type query from the cache, the pay info, device details and the app version,
	 * then posts it to the overseas pay URL. The caller's callback receives the raw response.
	 * appVersion is left out when the package lookup fails.
	 */
	public void getPayTypes(final Context context, DHPlatformPayInfo dalvadexPayInfo, DHHttpCallBack callback) {
		String loginInfo = PlatformUtils.getLoginInfo(context);
		Gson gson = new Gson();
		DHPlatformLoginResult dalvadexResult;
		try {
			dalvadexResult = gson.fromJson(loginInfo, DHPlatformLoginResult.class);
			Log.d("pay order request local logininfo  success  " + dalvadexResult.toString());
		} catch (Exception e) {
			Log.w("pay order wrrang  request local logininfo  fail  ");
		}

		ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
		param.put("op", "getpaytype");
		param.put("gameId", CacheManager.getString("dh_appId"));
		param.put("channel", PlatformUtils.getChannelId(context) + "");
		// userId comes from the cache key accountid, not from the in-memory or saved login result.
		param.put("userId", CacheManager.getString("accountid"));
		param.put("roleLevel", dalvadexPayInfo.getRoleLevel() + "");
		param.put("packageName", context.getPackageName());
		param.put("deviceId", DHDeviceUtils.getDeviceMD5(context));
		param.put("language", DHDeviceUtils.getLanguage());
		param.put("areaId", dalvadexPayInfo.getAreaId() + "");
		param.put("proName", dalvadexPayInfo.getProName());
		param.put("roleId", dalvadexPayInfo.getRoleId());
		param.put("proId", dalvadexPayInfo.getProId());
		param.put("gameInfo", dalvadexPayInfo.getGameInfo());
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			param.put("appVersion", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		param.put("sdkVersion", "2.81");
		param.put("memo", dalvadexPayInfo.getMemo());
		param.put("platformId", "1");

		postOverseaPay(context, param, callback);
	}

	/**
	 * Posts the given params as they are to the overseas pay URL, passing the caller's callback
	 * straight through.
	 */
	public void postOverseaPay(Context context, ConcurrentHashMap<String, String> params, DHHttpCallBack callback) {
		DHHttpUtils.post(context, DHUrl.getOverseaPayUrl(context), params, callback);
	}
}
