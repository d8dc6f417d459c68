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
     * @param username username
     */
    void onSuccess(String username);

    /**
     * on fail
     *
     * @param msg fail msg
     */
    void onFail(String msg);
}
