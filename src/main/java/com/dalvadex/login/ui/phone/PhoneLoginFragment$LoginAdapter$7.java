/*
 * Link listener that relays every result to the fragment's link listener. Only success then closes
 * the host without a cancel, so after a failure or cancel the form stays open.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.login.common.listener.LinkListener;

class PhoneLoginFragment$LoginAdapter$7 implements LinkListener{

    private PhoneLoginFragment.LoginAdapter adapter;

    PhoneLoginFragment$LoginAdapter$7(PhoneLoginFragment.LoginAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSuccess(String loginData) {
        adapter.fragment.linkListener.onSuccess(loginData);
        adapter.fragment.callbackListener.onFinish(false);
    }

    @Override
    public void onFail(String msg) {
        adapter.fragment.linkListener.onFail(msg);
    }

    @Override
    public void onCancel() {
        adapter.fragment.linkListener.onCancel();
    }
}
