/* Stand-in for the Shanyan one-tap login SDK's LoginAuthListener: the login token (1000 with {"token": ...}). */
package com.chuanglan.shanyan_sdk.listener;

public interface LoginAuthListener {
    void getLoginTokenStatus(int code, String result);
}
