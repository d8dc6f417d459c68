/*
 * Relays every edit of the account field to AccountLoginFragment.refreshLoginButton, so the login
 * button's state follows the current input.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;

/**
 * 账号/手机号输入框的监听器
 */
class AccountInputWatcher implements EditTextChangedListener {

    private AccountLoginFragment fragment;

    AccountInputWatcher(AccountLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEditTextChanged() {
        fragment.refreshLoginButton();
    }
}
