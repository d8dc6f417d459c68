package com.dalvadex.login.common.listener;

/**
 * message listener
 */

public interface MessageListener {
    /**
     * on success
     *
     * @param resultCode resultCode
     * @param message result message
     */
    void onSuccess(int resultCode, String message);

    /**
     * on fail
     *
     * @param tips tips
     */
    void onFail(String tips);
}
