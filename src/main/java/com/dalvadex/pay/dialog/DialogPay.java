/*
 * Runs an in-app payment inside a WebDialog and reports the outcome to a PayListening. payWithUrl
 * and payWithParams load the page, WebResponseHandler catches callback URLs and picks a channel or
 * a final result from their mod parameter, and BackListener decides what closing the dialog
 * reports. Two fields are shared across these paths: jsonData is decoded from intercepted URLs,
 * appended to later page loads and put into every result, and paySucceeded is set by a channel and
 * read on close. After release nulls the dialog, payWithUrl and payWithParams do nothing.
 */
package com.dalvadex.pay.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.framework.utils.DHUnionUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.pay.entities.PayCallBackInfo;
import com.dalvadex.pay.entities.PayCallBackType;
import com.dalvadex.pay.listening.PayListening;
import com.dalvadex.pay.ui.NoticeDialog;
import com.dalvadex.pay.ui.PayParams;
import com.dalvadex.pay.ui.UrlCloseMatcher;
import com.dalvadex.pay.ui.UrlInterceptor;
import com.dalvadex.pay.ui.WebDialog;
import com.dalvadex.pay.util.NumberUtils;
import com.dalvadex.pay.util.UrlParser;
import com.dalvadex.pay.util.alipay.PayResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class DialogPay {

	private final static String TAG = "DialogPay";

	/**
	 * Built in the private constructor and nulled by release, so each entry point checks it for
	 * null first.
	 */
	private WebDialog webDialog;

	Activity mActivity;

	PayListening payListener;

	/**
	 * Replaced only when create gets a positive theme id, so 0 or a negative value keeps this
	 * fullscreen default.
	 */
	private int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

	/**
	 * 支付回调返回的数据
	 */
	private String jsonData = "";
	/**
	 * 支付是否成功
	 */
	boolean paySucceeded = false;

	/**
	 * Leaves mActivity, payListener and webDialog null, so the pay methods on such an instance do
	 * nothing; create builds the dialog.
	 */
	public DialogPay() {
	}

	private DialogPay(Activity activity, int theme, PayListening listener) {
		this.mActivity = activity;
		this.payListener = listener;
		if (theme > 0) {
			this.theme = theme;
		}
		// Handler and close listener are inner classes, so they read and write this instance's
		// jsonData and paySucceeded.
		webDialog = new WebDialog(mActivity, new WebResponseHandler(), this.theme, true);
		webDialog.setCloseListener(new BackListener());
	}

	public static DialogPay create(Activity activity, int theme, PayListening listener) {
		return new DialogPay(activity, theme, listener);
	}

	/**
	 * Repeats the constructor's setup with the stored theme, giving a new dialog with a fresh
	 * handler and close listener.
	 */
	private void rebuildWebDialog() {
		webDialog = new WebDialog(mActivity, new WebResponseHandler(), theme, true);
		webDialog.setCloseListener(new BackListener());
	}

	private WebDialog getWebDialog() {
		return webDialog;
	}

	public final void payWithUrl(String payUrl) {
		// The "&" joiner assumes payUrl already has a query; jsonData is appended as is, so
		// "pay?id=1" becomes "pay?id=1&jsonData=" before any callback has set it.
		String url = payUrl + "&jsonData=" + jsonData;
		try {
			if (webDialog != null) {
				webDialog.loadUrlWithParams(url);
				webDialog.showDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	public final void payWithParams(final String payUrl, final PayParams params) {
		try {
			if (webDialog != null) {
				webDialog.postUrl(payUrl, params);
				webDialog.showDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * A second call finds webDialog null and does nothing.
	 */
	public final void release() {
		if (webDialog != null) {
			webDialog.tryClearHistory();
			webDialog.destroyDialog();
			webDialog = null;
		}
	}

	/**
	 * 支付取消确认提示
	 */
	private void showCancelNotice() {
		// Giving up reports PayGiveUpOrder through OnSuccess and releases the dialog; continuing
		// only closes this notice and keeps the pay page open.
		final NoticeDialog noticeDialog = new NoticeDialog(mActivity, true);
		noticeDialog.setTitle(WebDialog.getString("dalvadex_pay_notice_", mActivity));
		noticeDialog.setContent(WebDialog.getString("dalvadex_pay_not_complete_", mActivity));
		noticeDialog.setFirstButton(WebDialog.getString("dalvadex_pay_give_up_order_", mActivity), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payListener != null) {
					PayCallBackInfo callBackInfo = new PayCallBackInfo();
					callBackInfo.setCallBackType(PayCallBackType.PayGiveUpOrder);
					payListener.OnSuccess(callBackInfo);
				}
				noticeDialog.dismissIfShowing();
				release();
			}
		});
		noticeDialog.setSecondButton(WebDialog.getString("dalvadex_pay_continue_order_", mActivity), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog.dismissIfShowing();
			}
		});
		noticeDialog.show();
	}

	final class WebResponseHandler implements UrlInterceptor {

		@Override
		public boolean shouldIntercept(String url) {
			String baseUrl = UrlParser.getBaseUrl(url);
			// Exact string match against the configured pay callback; anything else falls through
			// to the tenpay check.
			if (UrlConfig.getWebviewPayCallback().equals(baseUrl)) {
				Map<String, String> map = UrlParser.getParams(url);
				Log.d("onWebResponse 跳转信息：" + map.toString());
				// Decoded before dispatch so every branch below sees the new value; without the
				// key the previous jsonData stays.
				if (map.containsKey("jsonData")) {
					jsonData = decodeBase64(map.get("jsonData"));
					Log.d("jsonData  ====  " + jsonData);
				}

				// Unknown or missing mod values still return true with no other action; "dhb" only
				// sets the flag, and its result is reported when the dialog closes.
				if ("callbackgame".equals(map.get("mod"))) {
					return callbackGame();
				} else if ("payfail".equals(map.get("mod"))) {
					return callbackPayFailure();
				} else if ("alipay".equals(map.get("mod"))) {
					return payWithAlipay(map);
				} else if ("weixinpay".equals(map.get("mod"))) {
					return payWithWechat(map);
				} else if ("qpay".equals(map.get("mod"))) {
					return payWithQq(map);
				} else if ("dhb".equals(map.get("mod"))) {
					Log.d("星辰币支付成功");
					paySucceeded = true;
					return true;
				}
				return true;
			} else if (!DHTextUtils.isEmpty(url) && url.contains("tenpay_callback")) {
				return handleTenpay(url);
			}

			return false;
		}

		private boolean payWithQq(Map<String, String> map) {
			try {
				// URL decoding turns '+' into a space, so spaces are put back as '+' before Base64
				// decoding; a missing val is not caught here.
				String val_64 = URLDecoder.decode(map.get("val"), "UTF-8");
				if (val_64.contains(" ")) {
					val_64 = val_64.replace(" ", "+");
				}
				final String val = new String(Base64.decode(val_64, Base64.DEFAULT));

				// With no platform found for this key nothing happens, yet true is still returned.
				final IDHPlatformUnion platformUnion = (IDHPlatformUnion) DHUnionUtils.getPlatformUnionImpl("qq");
				if (null != platformUnion) {
					platformUnion.init(mActivity, null);
					DHPlatformPayInfo payInfo = new DHPlatformPayInfo();
					payInfo.setSdk_memo(val);
					platformUnion.pay(mActivity, payInfo, new IDHSDKCallback() {
						@Override public void onDALVADEXResult(int requestCode, final int resultCode, String result) {
							// Only requestCode 2 is handled; on resultCode 0 the flag is set and
							// the configured return page is loaded through payWithUrl, any other
							// code shows a toast.
							if (requestCode == 2) {
								mActivity.runOnUiThread(new Runnable() {
									@Override public void run() {
										String successUrl = UrlConfig.getInstance().getPayReturnUrl(mActivity);

										if (resultCode == 0) {
											paySucceeded = true;
											payWithUrl(successUrl);
										} else {
											DHUIHelper.ShowToast(mActivity, "支付失败");
										}
									}
								});
							}
						}
					});
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return true;
		}

		private boolean payWithWechat(Map<String, String> map) {
			try {
				String val_64 = URLDecoder.decode(map.get("val"), "UTF-8");
				if (val_64.contains(" ")) {
					val_64 = val_64.replace(" ", "+");
				}
				final String val = new String(Base64.decode(val_64, Base64.DEFAULT));

				// Same flow as payWithQq, except successUrl is looked up before posting to the UI
				// thread.
				final IDHPlatformUnion platformUnion = (IDHPlatformUnion) DHUnionUtils.getPlatformUnionImpl("wechat");
				if (null != platformUnion) {
					platformUnion.init(mActivity, null);
					DHPlatformPayInfo payInfo = new DHPlatformPayInfo();
					payInfo.setSdk_memo(val);
					platformUnion.pay(mActivity, payInfo, new IDHSDKCallback() {
						@Override public void onDALVADEXResult(int requestCode, final int resultCode, String result) {
							if (requestCode == 2) {
								final String successUrl = UrlConfig.getInstance().getPayReturnUrl(mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override public void run() {
										if (resultCode == 0) {
											paySucceeded = true;
											payWithUrl(successUrl);
										} else {
											DHUIHelper.ShowToast(mActivity, "支付失败");
										}
									}
								});
							}
						}
					});
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return true;
		}

		private boolean handleTenpay(String url) {
			Map<String, String> map = UrlParser.getParams(url);
			String strResult = map.get("pay_result");
			// Success needs attach equal to the literal "attach" and pay_result "0"; a pay_result
			// of "1" gives "tenpay failed, result:1", and a missing one gives "result:null".
			if ("attach".equals(map.get("attach")) && "0".equals(strResult)) {
				return callbackGame();
			} else {
				String strMsg = "tenpay failed, result:" + strResult;
				return failPay(0, strMsg);
			}
		}

		private boolean payWithAlipay(Map<String, String> map) {
			try {
				String val_64 = URLDecoder.decode(map.get("val"), "UTF-8");
				if (val_64.contains(" ")) {
					val_64 = val_64.replace(" ", "+");
				}
				final String val = new String(Base64.decode(val_64, Base64.DEFAULT));

				final Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(mActivity);

						final String resultString = alipay.pay(val, true);
						// An empty result string, an empty status or a non-numeric status all end
						// the thread without telling the listener.
						if (!TextUtils.isEmpty(resultString)) {
							PayResult payResult = new PayResult(resultString);
							if (!TextUtils.isEmpty(payResult.getResultStatus())) {
								if (!NumberUtils.isNum(payResult.getResultStatus())) {
									return;
								}
								int resultState = Integer.parseInt(payResult.getResultStatus());

								// Status 9000 posts the whole raw result, Base64 encoded with the
								// line breaks of Base64.DEFAULT removed, as resultCode to the
								// Alipay callback URL on the UI thread; any other number is logged
								// and shown as a toast.
								if (9000 == resultState) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String encodedResult = Base64.encodeToString(resultString.getBytes(), Base64.DEFAULT).replace("\n", "");
											PayParams params = new PayParams();
											params.put("resultCode", encodedResult);
											payWithParams(UrlConfig.getAlipayCallbackUrl(mActivity), params);
										}
									});
								} else {
									DHLogger.e("000000::SDK_CLIENT_PAY_ERR", "401", DHLogJson.Json().log("支付失败:" + resultState).toJson());
									Log.e("支付失败:" + resultState);
									DHUIHelper.ShowToast(mActivity, "支付失败");
								}
							}
						}
					}
				};
				// 必须异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		/**
		 * Failure still goes through OnSuccess, marked by the PayFailure type and carrying the
		 * current jsonData, and the dialog is released afterwards.
		 */
		private boolean callbackPayFailure() {
			if (payListener != null) {
				PayCallBackInfo callBackInfo = new PayCallBackInfo();
				callBackInfo.setResult(jsonData);
				callBackInfo.setCallBackType(PayCallBackType.PayFailure);
				payListener.OnSuccess(callBackInfo);
			}
			release();
			return true;
		}

		private boolean callbackGame() {
			if (payListener != null) {
				PayCallBackInfo callBackInfo = new PayCallBackInfo();
				callBackInfo.setResult(jsonData);
				callBackInfo.setCallBackType(PayCallBackType.PayCallBackGame);
				payListener.OnSuccess(callBackInfo);
			}
			release();
			return true;
		}

		/**
		 * Reports through OnFailure with code 0 and the message, then releases.
		 */
		private boolean failPay(int i, String strMsg) {
			if (payListener != null) {
				payListener.OnFailure(0, strMsg);
			}
			release();
			return true;
		}

	}

	/**
	 * Decides what closing the dialog reports, checking in order: a success flag, then a back
	 * parameter on the pay action URL, else the cancel notice.
	 */
	final class BackListener implements UrlCloseMatcher {

		@Override
		public boolean matches(String url) {
			String baseUrl = UrlParser.getBaseUrl(url);
			// Checked before the URL, so after a channel success any close reports
			// PayCallBackGame; the flag is cleared only when a listener exists.
			if (paySucceeded) {
				Log.d("支付成功");
				if (payListener != null) {
					PayCallBackInfo callBackInfo = new PayCallBackInfo();
					callBackInfo.setCallBackType(PayCallBackType.PayCallBackGame);
					callBackInfo.setResult(jsonData);
					payListener.OnSuccess(callBackInfo);
					paySucceeded = false;
				}
				return true;
			}
			if (UrlConfig.getApiPayActionUrl(mActivity).equals(baseUrl)) {
				Map<String, String> map = UrlParser.getParams(url);
				Log.d("back type : " + map.get("back"));
				// Any value of back, even empty, reports PayCallBackGame; without the key control
				// falls to the cancel notice.
				if(map.containsKey("back")){
					if (payListener != null) {
						PayCallBackInfo callBackInfo = new PayCallBackInfo();
						callBackInfo.setCallBackType(PayCallBackType.PayCallBackGame);
						callBackInfo.setResult(jsonData);
						payListener.OnSuccess(callBackInfo);
					}
					return true;
				}
			}
			Log.d(url);
			// Only here does closing ask the user and return false.
			showCancelNotice();
			return false;
		}
	}

	/**
	 * 解码Base64，空格按加号处理
	 */
	private static String decodeBase64(String encoded) {
		// Null or empty input, or input that fails to decode, gives "" and never null.
		String str = "";
		if (!TextUtils.isEmpty(encoded)) {
			String s = encoded;
			// Spaces become '+' because '+' in a URL query is read back as a space.
			if (encoded.contains(" ")) {
				s = s.replace(" ", "+");
			}
			try {
				str = new String(Base64.decode(s, Base64.DEFAULT));
			} catch (Exception e) {
				Log.e("base64Decoder exception:" + e.toString());
			}
		}
		return str;
	}

	private static boolean isClassAvailable(String clasz) {
		boolean available = false;
		try {
			Thread.currentThread().getContextClassLoader().loadClass(clasz);
			available = true;
		} catch (ClassNotFoundException e) {
		}
		return available;
	}
}
