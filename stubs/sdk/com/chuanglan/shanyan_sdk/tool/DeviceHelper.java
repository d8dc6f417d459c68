/* Stand-in for the Shanyan one-tap login SDK's DeviceHelper: the device maker's name, upper case (e.g. "OPPO"). */
package com.chuanglan.shanyan_sdk.tool;

import android.os.Build;

import java.util.Locale;

public class DeviceHelper {
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
    }
}
