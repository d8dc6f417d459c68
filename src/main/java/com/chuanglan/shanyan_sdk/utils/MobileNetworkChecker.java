package com.chuanglan.shanyan_sdk.utils;

import android.content.Context;
import android.os.Build;

import com.chuanglan.shanyan_sdk.tool.AbstractMobileNetworkChecker;
import com.chuanglan.shanyan_sdk.tool.DeviceHelper;
import com.chuanglan.shanyan_sdk.tool.NetworkSwitcher;

/**
 * 蜂窝数据检查类，单例采用双重检查锁，在第一次调用的时候会初始化实例
 */
public class MobileNetworkChecker extends AbstractMobileNetworkChecker {

    /**
     * volatile keeps double-checked locking from publishing a half-built instance to another
     * thread.
     */
    private static volatile AbstractMobileNetworkChecker instance = null;

    public static AbstractMobileNetworkChecker getInstance() {
        if (instance == null) {
            synchronized (MobileNetworkChecker.class) {
                if (instance == null) {
                    instance = new MobileNetworkChecker();
                }
            }
        }
        return instance;
    }

    @Override
    public void checkMobileNetwork(final Context ctx, final boolean atm_h1, final int atm_h4,
                                   final long curr_pre_end) {

        // Any failure, including a non-numeric first character in the release string, is logged
        // and swallowed, so no switch happens.
        try {

            String networkSwitch = SPTool.getString(ctx, "cl_jm_d3", "0");//网络切换开关，默认为0

            // Persisted attempt counter; requests stop once it reaches 5.
            int intCount = SPTool.getInt(ctx, "cl_jm_f3", 0);

            // 系统主版本号（取版本字符串的第一位）
            int intOsType = Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1));

            // 获取手机厂商
            String manufacturer = DeviceHelper.getInstance().getManufacturer();
            //开关为1，或开关为0且为系统版本6到9的OPPO手机时进行网络切换
            if (("1".equals(networkSwitch))
                    || ("0".equals(networkSwitch) && "OPPO".equals(manufacturer) && intOsType <= 9 && intOsType >= 6)) {

                boolean preinit = SPTool.getBoolean(ctx, "cl_jm_f1", false);
                if (PermissionUtil.checkPermission(ctx, "android.permission.CHANGE_WIFI_STATE")
                        && atm_h1 && !preinit && atm_h4 == 1 && intCount < 5) {
                    // The counter is stored before the request, so an attempt counts even if the
                    // request throws.
                    SPTool.putInt(ctx, "cl_jm_f3", intCount + 1);
                    NetworkSwitcher.getInstance().requestMobileNetwork(ctx, curr_pre_end);
                }
                // Logged only when the switch condition matched.
                SdkLogger.debug("NetworkShanYanLogger", "checkMobileNetwork initR", atm_h1, "preinit", preinit, "intCount", intCount);
            }
            SdkLogger.debug("NetworkShanYanLogger", "checkMobileNetwork networkSwitch", networkSwitch, "osType", intOsType, "manufacturer", manufacturer);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error("NetworkShanYanLogger", "checkMobileNetwork Exception", e);
        }
    }

}
