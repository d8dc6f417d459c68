/*
 * Opens an agreement link clicked on the login screen through that same agreement view's showPage,
 * using the fragment's activity.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.common.ui.widget.AgreementTextView;

// 协议链接点击监听器
class LinkClickListener implements AgreementTextView.OnLinkClickedListener {
    private AccountLoginFragment fragment;

    LinkClickListener(AccountLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLinkClicked(String url) {
        fragment.agreementText.showPage(url, fragment.mActivity);

    }
}
