/*
 * Login listener used by the fragment's adapter. On success it closes the host without a cancel
 * and passes the login data to LoginApi.handleLoginResult with the fragment's listener. Failure
 * and cancel go straight to that listener, and logout does nothing.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.LoginListener;

class PhoneLoginFragment$LoginAdapter$4 implements LoginListener{

    private PhoneLoginFragment.LoginAdapter adapter;

    PhoneLoginFragment$LoginAdapter$4(PhoneLoginFragment.LoginAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onLoginSuccess(String loginData) {
        // onFinish runs first, so the host is already finishing when the result is handled.
        adapter.fragment.callbackListener.onFinish(false);
        LoginApi
                .getInstance().handleLoginResult(adapter.fragment.mActivity, loginData, adapter.fragment.loginListener);
    }

    @Override
    public void onLoginFail(String msg) {
        adapter.fragment.loginListener.onLoginFail(msg);
    }

    @Override
    public void onLoginCancel() {
        adapter.fragment.loginListener.onLoginCancel();
    }

    @Override
    public void onLogoutSuccess() {

    }
}
