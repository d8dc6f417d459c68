package com.dalvadex.login.common.listener;

/**
 * link listener
 */
public interface LinkListener {
    /**
     * on cancel
     */
    void onCancel();

    /**
     * on success
     *
     * @param loginData the login data
     */
    void onSuccess(String loginData);

    /**
     * on fail
     *
     * @param msg fail msg
     */
    void onFail(String msg);
}
