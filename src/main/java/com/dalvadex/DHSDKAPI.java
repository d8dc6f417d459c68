/*
 * Exposes the SDK version string and one shared platform instance, created when this class is
 * first initialised.
 */
package com.dalvadex;

import com.dalvadex.sdk.DALVADEXPlatform;
import com.dalvadex.sdk.IDHSDKPlatform;

public class DHSDKAPI {
    public static final String VER = "2.3.6";
    private static final IDHSDKPlatform platform = DALVADEXPlatform.getInstance();

    /**
     * 获取IDHSDKPlatform接口实例
     * @return SDK接口实例对象
     */
    public static IDHSDKPlatform getInstance() {
        return platform;
    }
}
