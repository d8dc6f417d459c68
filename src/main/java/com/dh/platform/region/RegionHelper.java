/*
 * Resolves the pay region as an int. It parses the region from the saved login JSON and falls back
 * to dh_mode from the app meta-data, which defaults to 1.
 */
package com.dh.platform.region;

import android.content.Context;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.PlatformUtils;

/**
 * The pay region: the one the server gave the saved channel login, else the configured dh_mode.
 */
public class RegionHelper {

    public static int getRegion(Context context) {
        DHPlatformLoginResult login = DHJsonUtils.fromJson(PlatformUtils.getLoginInfo(context),
                DHPlatformLoginResult.class);
        // A missing or unparsable login, or an empty region, goes straight to the configured
        // value.
        if (login != null && !TextUtils.isEmpty(login.region)) {
            try {
                // Surrounding spaces are trimmed, so " 3 " gives 3; "3a" throws, logs a warning
                // and falls through to dh_mode.
                return Integer.parseInt(login.region.trim());
            } catch (NumberFormatException e) {
                com.dh.logsdk.log.Log.w("saved region is not a number: " + login.region);
            }
        }
        return DHFramework.getInstance().getConf(context).DATA.getInt("dh_mode", 1);
    }
}
