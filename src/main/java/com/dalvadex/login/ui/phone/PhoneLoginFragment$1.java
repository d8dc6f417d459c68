/*
 * Passes a tapped agreement link to the fragment's agreementText.showPage, along with the
 * fragment's activity.
 */
package com.dalvadex.login.ui.phone;

import com.dalvadex.common.ui.widget.AgreementTextView;

class PhoneLoginFragment$1 implements AgreementTextView.OnLinkClickedleListener{

    private PhoneLoginFragment fragment;

    PhoneLoginFragment$1(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onLinkClicked(String agreementLink) {
        fragment.agreementText.showPage(agreementLink, fragment.mActivity);
    }
}
