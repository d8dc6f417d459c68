/*
 * Message listener whose success and failure callbacks are empty, so any result delivered to it
 * has no effect.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.login.common.listener.MessageListener;

class PhoneLoginFragment$2 implements MessageListener{

    private PhoneLoginFragment fragment;

    PhoneLoginFragment$2(PhoneLoginFragment fragment) {
    }
    @Override
    public void onSuccess(int resultCode, String resultMsg) {
    }

    @Override
    public void onFail(String resultErrorMsg) {

    }
}
