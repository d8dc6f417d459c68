package com.dalvadex.login.common.listener;

/**
 * message listener
 */

public interface MessageListener {
    /**
     * on success
     *
     * @param resultCode resultCode
     * @param username result string
     */
    void onSuccess(int resultCode, String username);

    /**
     * on fail
     *
     * @param tips tips
     */
    void onFail(String tips);
}
