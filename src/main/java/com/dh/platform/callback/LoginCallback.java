package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformLoginResult;

/**
 * Result of a channel login check made by LoginPayManager.
 */
public interface LoginCallback {
    void onResult(DHPlatformLoginResult result);

    void onFailed(int code, String msg);
}
