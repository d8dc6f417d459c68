/*
 * Persists the active channel id and the channel login JSON in the app-private "dh_platform"
 * SharedPreferences, and maps a native login result onto the platform's LoginReturn. getChannelId
 * prefers a saved id over the configured dh_channelId, so after any saveChannelId call the config
 * value is no longer read. Saves use apply, which updates the in-memory preferences at once and
 * writes to disk asynchronously.
 */
package com.dh.platform.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.DHFramework;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.entities.NativeLoginReturn;

/**
 * The channel id and the channel login, kept in the SharedPreferences file "dh_platform".
 */
public class PlatformUtils {
    private static final String PREFS = "dh_platform";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_LOGIN_INFO = "loginInfo";

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so callers passing an Activity or any other Context all
        // reach the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveChannelId(Context context, int channelId) {
        prefs(context).edit().putInt(KEY_CHANNEL_ID, channelId).apply();
    }

    /**
     * The channel of the last login, else the configured dh_channelId.
     */
    public static int getChannelId(Context context) {
        SharedPreferences sp = prefs(context);
        // contains is checked first because getInt's default of 0 could not be told apart from a
        // saved 0; a saved 0 therefore still wins over the config value.
        if (sp.contains(KEY_CHANNEL_ID)) {
            return sp.getInt(KEY_CHANNEL_ID, 0);
        }
        return DHFramework.getInstance().getConf(context).DATA.getInt("dh_channelId");
    }

    public static void saveLoginInfo(Context context, String json) {
        prefs(context).edit().putString(KEY_LOGIN_INFO, json).apply();
    }

    /**
     * The saved channel login as JSON, "" when none is saved.
     */
    public static String getLoginInfo(Context context) {
        return prefs(context).getString(KEY_LOGIN_INFO, "");
    }

    /**
     * A null input yields an empty LoginReturn rather than null, so callers always get an object
     * back.
     */
    public static LoginReturn toLoginReturn(NativeLoginReturn nativeReturn) {
        LoginReturn loginReturn = new LoginReturn();
        if (nativeReturn == null) {
            return loginReturn;
        }
        loginReturn.accountid = nativeReturn.uid;
        loginReturn.account = nativeReturn.uname;
        loginReturn.showAccount = nativeReturn.uname;
        loginReturn.token = nativeReturn.token;
        loginReturn.timestamp = nativeReturn.timestamp;
        // The native visitor type is renamed to the platform's guest type; any other value,
        // including null, is copied unchanged because equals is called on the constant.
        loginReturn.logintype = NativeLoginReturn.VISITOR_LOGIN_TYPE.equals(nativeReturn.logintype)
                ? LoginReturn.GUEST_LOGIN_TYPE : nativeReturn.logintype;
        return loginReturn;
    }
}
