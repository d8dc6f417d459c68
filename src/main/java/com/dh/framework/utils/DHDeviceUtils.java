/*
 * Static helpers that read device and network facts from Android system services and Build fields.
 * Most of them catch failures and return a fallback ("" or null) instead of throwing.
 * activeNetwork is shared by isNetConnected and GetNetTypeName. getDeviceMD5 hashes through
 * DHSecurityUtils.getMd5, and getStringRandom draws from one shared SecureRandom.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

/**
 * Device and network facts sent with requests.
 */
public final class DHDeviceUtils {
    /**
     * 62 characters, picked uniformly by getStringRandom.
     */
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DHDeviceUtils() {
    }

    /**
     * First IPv4 address of an interface that is not loopback, or "" when there is none.
     */
    public static String getLocalHostIp() {
        try {
            // The first match in system interface order wins, so with Wi-Fi and mobile both up,
            // the result depends on that order. A null interface list makes Collections.list
            // throw, which the catch turns into "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            com.dh.logsdk.log.Log.e("getLocalHostIp: " + e);
        }
        return "";
    }

    /**
     * Device id: MD5 of the Android id, brand and model. Never null.
     */
    public static String getDeviceMD5(Context context) {
        String androidId = null;
        try {
            // If the lookup fails, androidId stays null and is hashed as "", so the value depends
            // only on brand and model.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            com.dh.logsdk.log.Log.e("android id: " + e);
        }
        // The "|" separators keep the parts apart, so the input looks like id|brand|model.
        return DHSecurityUtils.getMd5((androidId == null ? "" : androidId) + "|" + Build.BRAND + "|" + Build.MODEL);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String GetBrand() {
        return Build.BRAND;
    }

    /**
     * The device IMEI, or null where the system does not give it to the app.
     */
    public static String GetPhoneIEMI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission, getDeviceId throws a SecurityException, which is
            // caught here and gives null.
            return tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Name of the active network type ("WIFI", "MOBILE", ...), "" when offline.
     */
    public static String GetNetTypeName(Context context) {
        NetworkInfo info = activeNetwork(context);
        String name = info == null ? null : info.getTypeName();
        return name == null ? "" : name;
    }

    /**
     * The network operator's name, "" when unknown.
     */
    public static String GetPhoneIESI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException or another runtime failure gives "" rather than null, unlike
            // GetPhoneIEMI.
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String GetPhoneModelName() {
        return Build.MODEL;
    }

    public static String GetSystemVersionRelsase() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String getStringRandom(int length) {
        // A length of 0 gives "". A negative length throws from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Returns null when offline, when the service is missing, or when the lookup throws. Callers
     * treat all three cases as no network.
     */
    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
