/*
 * Stand-in for the TapTap login SDK's TapLoginHelper: a plain sign-in with no network and no
 * TapTap app. startTapLogin signs in "this device's TapTap account" and answers, on the main
 * thread, through the callback registered with registerLoginCallback:
 *  - not initialised (no client id) -> onLoginError;
 *  - otherwise -> onLoginSuccess with a fresh AccessToken; the Profile is then current.
 * Ids are made from the client id given at init and a device id (Settings.Secure.ANDROID_ID, or a
 * random id kept in the SharedPreferences file "taptap_standin" when the device has none):
 *  unionid = md5("union|" + deviceId), openid = md5(clientId + "|" + deviceId),
 *  name = "TapTap玩家" + first 6 chars of unionid, avatar = "",
 *  kid = md5(openid + "|" + time) (first 16 chars), access_token = "tt_" + md5(kid + "|" + clientId),
 *  mac_key = md5(kid + "|" + unionid), mac_algorithm = "hmac-sha-1".
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class TapLoginHelper {
    private static final String TAG = "TapLoginHelper";

    private static Context appContext;
    private static String clientId;
    private static TapLoginResultCallback loginCallback;
    private static AccessToken currentAccessToken;
    private static Profile currentProfile;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public static void init(Activity activity, String clientId) {
        appContext = activity.getApplicationContext();
        TapLoginHelper.clientId = clientId;
        Log.d(TAG, "init clientId=" + clientId);
    }

    public static void registerLoginCallback(TapLoginResultCallback callback) {
        loginCallback = callback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        final TapLoginResultCallback callback = loginCallback;
        if (callback == null) {
            Log.w(TAG, "startTapLogin without a registered callback");
            return;
        }
        final boolean ready = !TextUtils.isEmpty(clientId) && appContext != null;
        if (ready) {
            signIn();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    callback.onLoginSuccess(currentAccessToken);
                } else {
                    callback.onLoginError(new AccountGlobalError("TapLoginHelper is not initialised"));
                }
            }
        });
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void logout() {
        currentAccessToken = null;
        currentProfile = null;
    }

    private static void signIn() {
        String deviceId = deviceId(appContext);
        String unionid = md5("union|" + deviceId);
        String openid = md5(clientId + "|" + deviceId);
        String kid = md5(openid + "|" + System.nanoTime()).substring(0, 16);
        currentProfile = new Profile("TapTap玩家" + unionid.substring(0, 6), "", openid, unionid);
        currentAccessToken = new AccessToken(kid, "tt_" + md5(kid + "|" + clientId), "hmac-sha-1", md5(kid + "|" + unionid));
        Log.d(TAG, "signed in openid=" + openid + " unionid=" + unionid);
    }

    private static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = context.getSharedPreferences("taptap_standin", Context.MODE_PRIVATE);
            id = sp.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
