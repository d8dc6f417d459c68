/*
 * Runs an email-and-password registration screen. onCreate reads the account, guestid and token
 * arguments and fetches listeners from the host activity. onCreateView inflates the layout by
 * resource name and wires the inputs and the agreement view so that every change re-runs
 * updateRegisterButton. A register click validates the input, drops fast repeat taps, runs
 * LoginApi's captcha check, and only after that succeeds posts the registration. On success the
 * screen either goes back or, when a guest id was supplied, links the new account to that guest
 * through bindGuest.
 */
package com.dalvadex.login.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.ui.widget.AccountEditText;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.ui.widget.PasswordEditText;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.common.util.WebJsBridge;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept here because the agreement page, analytics tracking and drawable lookups below all
		// use mActivity.
		this.mActivity = activity;
	}

	private View view;
	private AccountEditText accountEditText;
	private PasswordEditText passwordEditText;
	private Button registerButton;
	CallBackListener callBackListener;
	private String account = "";
	/**
	 * Decides the path after a successful registration: empty or null means go back, anything else
	 * means bind to this guest using token.
	 */
	String guestid = "";
	String token = "";
	LoginListener loginListener;
	LinkListener linkListener;

	/**
	 * The fragment framework recreates fragments through a public no-argument constructor, so this
	 * must stay; its values come back from the arguments bundle.
	 */
	public RegisterFragment() {

	}

	/**
	 * Stores the values in the arguments bundle rather than fields, so they survive recreation;
	 * onCreate reads them back under the same three keys.
	 */
	public static RegisterFragment newInstance(String account, String guestid, String token) {
		RegisterFragment mFragment = new RegisterFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putString("guestid", guestid);
		bundle.putString("token", token);
		mFragment.setArguments(bundle);

		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Arguments must have been set through newInstance, otherwise getArguments returns null
		// and this line throws.
		account = arguments.getString("account");
		guestid = arguments.getString("guestid");
		token = arguments.getString("token");
		// callBackListener is used without null checks in onCreateView and the response handler,
		// while linkListener is null-checked in bindGuest.
		callBackListener = getActivityCallback(CallBackListener.class);
		loginListener = getActivityCallback(LoginListener.class);
		linkListener = getActivityCallback(LinkListener.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("onCreateView");
		// The layout, ids and drawables are looked up by name strings through WebDialog at run
		// time, so renaming a resource breaks these lookups silently.
		View view = inflater.inflate(WebDialog.getLayout("dalvadex_register_fragment", mContext), container, false);
		callBackListener.onChangeView(1);
		registerButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_register", mContext));
		registerButton.setOnClickListener(this);
		accountEditText = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
		passwordEditText = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
		accountEditText.setText(account);
		accountEditText.setHint("请使用邮箱注册");
		passwordEditText.setHint("6-20位数字字母组合");
		agreementTextView = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_register_atv", mContext));
		// The agreement text embeds the first two link spans (index 0 and 1) from UserAgreedUtils;
		// tapping a link opens that page through showPage.
		String html = "我已阅读并同意  “" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "”和 “" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1) + "”";
		agreementTextView.setText(html);
		agreementTextView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {
			@Override
			public void onLinkClicked(String url) {
				agreementTextView.showPage(url, mActivity);
			}
		});
		// Both outcomes re-check the button, so it follows the agreement's checked state whichever
		// way it changes.
		agreementTextView.setMessageListener(new MessageListener() {
			@Override
			public void onSuccess(int resultCode, String resultValue) {
				updateRegisterButton();
			}

			@Override
			public void onFail(String resultInfo) {
				updateRegisterButton();
			}
		});

		accountEditText.setEditTextChangedListener(new EditTextChangedListener() {
			@Override
			public void onEditTextChanged() {
				updateRegisterButton();
			}

		});
		passwordEditText.setEditTextChangedListener(new EditTextChangedListener() {

			@Override
			public void onEditTextChanged() {
				updateRegisterButton();
			}

		});
		// Sets the initial button state to match the prefilled account before any edit happens.
		updateRegisterButton();
		return view;
	}

	// 用户协议和隐私协议
	AgreementTextView agreementTextView;

	/**
	 * Does the same lookups and listener wiring as onCreateView, but against a supplied root view,
	 * leaving the fields pointing at that view's widgets.
	 */
	private void initView(View view) {
		callBackListener.onChangeView(1);
		registerButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_register", mContext));
		registerButton.setOnClickListener(this);
		accountEditText = (AccountEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mContext));
		passwordEditText = (PasswordEditText) view.findViewById(WebDialog.getId("dalvadex_edittext_pwd", mContext));
		accountEditText.setText(account);
		accountEditText.setHint("请使用邮箱注册");
		passwordEditText.setHint("6-20位数字字母组合");
		agreementTextView = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_register_atv", mContext));
		String html = "我已阅读并同意  “" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(0) + "”和 “" + UserAgreedUtils.getInstance(mActivity).getLinkSpanHtmlByIndex(1) + "”";
		agreementTextView.setText(html);
		agreementTextView.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {
			@Override
			public void onLinkClicked(String url) {
				agreementTextView.showPage(url, mActivity);
			}
		});
		agreementTextView.setMessageListener(new MessageListener() {
			@Override
			public void onSuccess(int resultCode, String resultValue) {
				updateRegisterButton();
			}

			@Override
			public void onFail(String resultInfo) {
				updateRegisterButton();
			}
		});

		accountEditText.setEditTextChangedListener(new EditTextChangedListener() {
			@Override
			public void onEditTextChanged() {
				updateRegisterButton();
			}

		});
		passwordEditText.setEditTextChangedListener(new EditTextChangedListener() {

			@Override
			public void onEditTextChanged() {
				updateRegisterButton();
			}

		});
		updateRegisterButton();
	}

	// Enables the register button only when name, password and agreement are valid
	final void updateRegisterButton() {
		String name = accountEditText.getText().toString().trim();
		String pwd = passwordEditText.getText().toString().trim();
		Log.d("name:" + name.length() + "|pwd:" + pwd.length() + "|isChecked:" + agreementTextView.isChecked());
		// Only minimum lengths are checked, on trimmed text: password "abc12" (5) keeps it
		// disabled, while "abc123" (6) with account "a@b" (3) and the agreement checked enables
		// it.
		if (passwordEditText.getText().toString().trim().length() >= 6 && accountEditText.getText().toString().trim().length() >= 3
				&& agreementTextView.isChecked()) {
			registerButton.setClickable(true);
			registerButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));

		} else {
			// A non-clickable button ignores taps, so onClick only runs once these conditions
			// hold; the background swap shows the state.
			registerButton.setClickable(false);
			registerButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//页面统计
		AnalysisUtils.getInstance("pg_register", "").trackPage(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		// The id is compared with a name lookup because resource ids here are not compile-time
		// constants.
		if (view.getId() == WebDialog.getId("dalvadex_btn_register", mContext)) {
			final String name = accountEditText.getText().toString().trim();
			final String pwd = passwordEditText.getText().toString().trim();
			// The checks run in order (empty email, empty password, unchecked agreement); each
			// shows its own toast and returns before any network call.
			if (DHTextUtils.isEmpty(name)) {
				DHUIHelper.ShowToast(mContext, "邮箱不能为空");
				return;
			}
			if (DHTextUtils.isEmpty(pwd)) {
				DHUIHelper.ShowToast(mContext, "密码不能为空");
				return;
			}
			if (!agreementTextView.isChecked()) {
				DHUIHelper.ShowToast(mContext, "请先同意用户服务协议和隐私协议");
				return;
			}
			//拦截重复点击
			if (WebJsBridge.isFastClick(view)) {
				Log.d("重复提交");
				return;
			}
			// Registration is posted only when the captcha reports success; on failure its message
			// is shown and nothing is sent.
			LoginApi.getInstance().checkCaptcha(mContext, new MessageListener() {
				@Override
				public void onSuccess(int resultCode, String resultValue) {
					//按钮统计
					AnalysisUtils.getInstance("pg_register", "btn_register", "").trackButton(mActivity);

					DHHttpCallBack<String> callBack = new DHHttpCallBack<String>(mContext) {
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							DHUIHelper.ShowToast(mActivity, "网络异常或请求超时");
						}

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							try {
								JSONObject obj = new JSONObject(t);
								int resultCode = obj.optInt("resultCode");
								String resultInfo = obj.optString("resultInfo");
								// Code 10000 stores the name for the login screen; code 12004 also
								// stores it and goes back with the server message; any other code
								// just shows resultInfo and keeps the form.
								if (resultCode == 10000) {// 注册成功
									DHUIHelper.ShowToast(mContext, "注册成功");
									AccountLoginFragment.account = name;
									// Both empty and null guestid count as empty here; otherwise
									// the trimmed, unhashed password is passed on to bindGuest.
									if (TextUtils.isEmpty(guestid)) {
										callBackListener.onBackPress();
									} else {
										bindGuest(name, pwd);
									}

								} else if (resultCode == 12004) {
									DHUIHelper.ShowToast(mContext, resultInfo);
									AccountLoginFragment.account = name;
									callBackListener.onBackPress();
								} else {
									DHUIHelper.ShowToast(mContext, resultInfo);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DHUIHelper.ShowToast(mContext, "返回数据异常");
							}
						}
					};
					// Logs only whether a session id exists, never its value.
					Log.d("session_id present:" + !TextUtils.isEmpty(CacheManager.getString("session_id")));
					String url = UrlConfig.getLoginUrl(mContext) + "/Native/AjaxRegSDKHandler.ashx";
					ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
					map.put("action", "accountreg");
					map.put("appid", LoginApi.getAppId(mContext));
					map.put("username", name);
					// The server receives the MD5 hex of the trimmed password, not the typed text;
					// appid and invitecode come from LoginApi for this context.
					map.put("userpwd", DHSecurityUtils.getMd5(pwd));
					map.put("invitecode", LoginApi.getInviteCode(mContext));
					DHHttpUtils.post(mContext, url, map, callBack);

				}

				@Override
				public void onFail(String errMsg) {
					DHUIHelper.ShowToast(mContext, errMsg);
				}
			});
		}
	}

	/**
	 * Links the newly registered account to the guest identified by guestid and token, then
	 * reports the outcome through linkListener.
	 */
	private void bindGuest(String name, String pwd) {
		LoginApi.getInstance().bindUserAccount(mActivity, guestid, token, name, pwd,
				new DHHttpCallBack<String>(mActivity) {
					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						if (linkListener != null) {
							try {
								// The host is finished only for resultCode 10000; a parse failure
								// is swallowed so handleLinkResult still gets the raw result for
								// every response.
								if (new JSONObject(result).optInt("resultCode") == 10000) {
									callBackListener.onFinish(false);
								}
							} catch (Exception e) {
							}
							LoginApi.getInstance().handleLinkResult(mActivity, result, linkListener);
						} else {
							// Without a linkListener the bind result reaches nobody except this
							// log line.
							Log.e("linkListener is Null");
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (linkListener != null) {
							// A transport failure is reported as onFail with a fixed network-error
							// message, and only when a linkListener exists.
							linkListener.onFail("网络异常");
						}
					}
				});
	}
}
