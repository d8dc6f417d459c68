/*
 * HTTP callback for a login request made by the fragment's adapter. Both outcomes dismiss the
 * fragment's loading dialog first. A failure reports a fixed network message, but only when a
 * login listener is set. A success copies the guest channel id into login_channelId and toasts
 * resultInfo. For resultCode 11007 it may open the account login form; otherwise it closes the
 * host without a cancel and passes the raw response to handleLoginResult. A body that is not JSON
 * is reported like a failure, with its own fixed message.
 */
package com.dalvadex.login.ui.phone;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dalvadex.login.api.LoginApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PhoneLoginFragment$LoginAdapter$1 extends DHHttpCallBack<String>{

    private PhoneLoginFragment.LoginAdapter adapter;

    PhoneLoginFragment$LoginAdapter$1(PhoneLoginFragment.LoginAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
        adapter.fragment.loadingDialog.dismissDialog();
        if (adapter.fragment.loginListener != null) {
            adapter.fragment.loginListener.onLoginFail("网络异常");
        }
    }

    @Override
    public void onSuccess(String t) {
        super.onSuccess(t);
        // Runs before parsing, so login_channelId is updated even when the body is not valid JSON.
        CacheManager.put("login_channelId", CacheManager.getString("dh_guestChannelId"));
        adapter.fragment.loadingDialog.dismissDialog();
        try {
            JSONObject obj = new JSONObject(t.toString());
            int code = obj.optInt("resultCode");
            String datum = obj.optString("datum");
            String resultInfo = obj.optString("resultInfo");
            DHUIHelper.ShowToast(adapter.fragment.mActivity, resultInfo);
            // For 11007, datum is parsed into bound channels and only the first entry, if any, is
            // checked.
            // If its channel equals either listed name, the account login form opens and the
            // method returns before onFinish.
            if (code == 11007) {
                LoginApi.getInstance();
                JSONArray channelListArray = LoginApi.parseBindChannels(adapter.fragment.mActivity, datum);
                Log.d(channelListArray.toString());
                if (channelListArray.length() > 0) {
                    JSONObject channelObj = channelListArray.getJSONObject(0);
                    Log.d("channelObj:" + channelObj.toString());
                    if ("dianhun".equals(channelObj.opt("channel")) || "account".equals(channelObj.opt("channel"))) {
                            String account = channelObj.optString("account", "");
                            // An empty or missing account falls back to accountid, and to "" when
                            // both are absent.
                            if(account.length() == 0){
                                account = channelObj.optString("accountid", "");
                            }
                            Log.d("account:" + account);
                            adapter.fragment.callbackListener.onReplaceFragment(AccountLoginFragment.newInstance(account), true);
                        return;
                    }
                }
            }
            adapter.fragment.callbackListener.onFinish(false);
            LoginApi.getInstance().handleLoginResult(adapter.fragment.mActivity, t, adapter.fragment.loginListener);
        } catch (JSONException e) {
            e.printStackTrace();
            if (adapter.fragment.loginListener != null) {
                adapter.fragment.loginListener.onLoginFail("登录返回数据异常");
            }
        }
    }
}
