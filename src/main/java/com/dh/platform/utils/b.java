package com.dh.platform.utils;

import android.content.Context;

import com.dh.framework.utils.DHUnionUtils;
import com.dh.platform.IDHPlatformUnion;

/**
 * Pay-routing helpers.
 */
public class b {

    /**
     * The union that pays under this pay name, or null when there is none.
     */
    public static IDHPlatformUnion i(String payName) {
        Object union = DHUnionUtils.getPlatformUnionImpl(payName);
        return union instanceof IDHPlatformUnion ? (IDHPlatformUnion) union : null;
    }

    /**
     * The channel the pay page is told.
     */
    public static String n(Context context) {
        return String.valueOf(PlatformUtils.getChannelId(context));
    }
}
