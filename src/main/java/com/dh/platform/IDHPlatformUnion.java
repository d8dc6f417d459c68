package com.dh.platform;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.entities.DHPlatformPayInfo;

/**
 * A channel's own implementation (its pay). Results arrive as onDALVADEXResult(2, 0 = paid | 1 = failed, data).
 */
public interface IDHPlatformUnion {
    void init(Activity activity, IDHSDKCallback callback);

    void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback);

    void setDALVADEXCallback(IDHSDKCallback callback);
}
