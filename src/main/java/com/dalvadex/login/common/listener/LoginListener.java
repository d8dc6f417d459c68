package com.dalvadex.login.common.listener;

/**
 * login listener
 */
public interface LoginListener {
    /**
     * login succeed
     *
     * @param loginResult login result
     */
    void onLoginSuccess(String loginResult);

    /**
     * logout succeed
     */
    void onLogoutSuccess();

    /**
     * login cancel by user
     */
    void onLoginCancel();

    /**
     * login fail
     *
     * @param errorMsg error msg
     */
    void onLoginFail(String errorMsg);
}
