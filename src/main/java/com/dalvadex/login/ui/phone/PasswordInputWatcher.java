/*
 * Relays each password-field edit to AccountLoginFragment.refreshLoginButton, so the 6-character
 * minimum is checked again as the user types.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;

/**
 * 密码输入框的监听器
 */
class PasswordInputWatcher implements EditTextChangedListener {

    private AccountLoginFragment fragment;

    PasswordInputWatcher(AccountLoginFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @see EditTextChangedListener#onEditTextChanged()
     */
    @Override
    public void onEditTextChanged() {
        fragment.refreshLoginButton();
    }
}
