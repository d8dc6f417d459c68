/*
 * Sets the fragment's login button from a message result. Success makes it clickable with the
 * normal background, and failure makes it unclickable with the failed-state background.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

class PhoneLoginFragment$3 implements MessageListener{

    private PhoneLoginFragment fragment;

    PhoneLoginFragment$3(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onSuccess(int resultCode, String resultMsg) {
        fragment.loginButton.setClickable(true);
        fragment.loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", fragment.mActivity));
    }

    @Override
    public void onFail(String resultErrorMsg) {
        fragment.loginButton.setClickable(false);
        fragment.loginButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", fragment.mActivity));
    }
}
