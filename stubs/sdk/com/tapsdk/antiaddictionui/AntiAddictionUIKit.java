/*
 * Stand-in for the TapTap anti-addiction UI kit's AntiAddictionUIKit. It has no real-name form and
 * no server: startup passes or stops a player by the identifier it is given.
 *  - Passed (code 500): a TapTap player (useTapLogin / isTapUser / startupWithTapTap) whose identifier
 *    is the unionid or openid of the TapTap account signed in through TapLoginHelper. Such an account
 *    counts as a verified adult: AntiAddictionKit.currentUserAgeLimit() becomes 18.
 *  - Stopped (code 1001, extras {"description": why}): anything else - no identifier, no TapTap
 *    sign-in, an identifier of another account, a non-TapTap player, or a kit not initialised.
 * Callbacks arrive on the main thread. Pay checks let the passed player pay
 * and fail (onError) when no player is let in.
 */
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.config.AntiAddictionFunctionConfig;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;
import java.util.Map;

public class AntiAddictionUIKit {
    private static final String TAG = "AntiAddictionUIKit";
    private static final int CODE_PASSED = 500;
    private static final int CODE_STOPPED = 1001;
    private static final int ADULT = 18;

    private static String clientId;
    private static AntiAddictionUICallback callback;
    private static String currentUser;
    private static boolean inGame;

    public static void init(Activity activity, String clientId, AntiAddictionFunctionConfig config, AntiAddictionUICallback callback) {
        AntiAddictionUIKit.clientId = clientId;
        AntiAddictionUIKit.callback = callback;
    }

    public static void init(Activity activity, Config config) {
        clientId = config.clientId;
    }

    public static void setAntiAddictionCallback(AntiAddictionUICallback callback) {
        AntiAddictionUIKit.callback = callback;
    }

    public static void startup(Activity activity, boolean useTapLogin, String userIdentifier) {
        decide(useTapLogin, userIdentifier);
    }

    public static void startup(Activity activity, String userIdentifier, boolean isTapUser) {
        decide(isTapUser, userIdentifier);
    }

    public static void startupWithTapTap(Activity activity, String userIdentifier) {
        decide(true, userIdentifier);
    }

    private static void decide(boolean tapUser, String userIdentifier) {
        String why = null;
        Profile profile = TapLoginHelper.getCurrentProfile();
        if (TextUtils.isEmpty(clientId)) {
            why = "防沉迷未初始化";
        } else if (TextUtils.isEmpty(userIdentifier)) {
            why = "缺少玩家标识";
        } else if (!tapUser) {
            why = "未实名的玩家无法进入游戏";
        } else if (profile == null) {
            why = "未登录 TapTap";
        } else if (!userIdentifier.equals(profile.getUnionid()) && !userIdentifier.equals(profile.getOpenid())) {
            why = "玩家标识与 TapTap 账号不符";
        }
        Map<String, Object> extras = new HashMap<>();
        int code;
        if (why == null) {
            currentUser = userIdentifier;
            AntiAddictionKit.setCurrentUserAgeLimit(ADULT);
            code = CODE_PASSED;
        } else {
            currentUser = null;
            inGame = false;
            AntiAddictionKit.setCurrentUserAgeLimit(-1);
            extras.put("description", why);
            code = CODE_STOPPED;
        }
        Log.d(TAG, "startup " + userIdentifier + " -> " + code + (why == null ? "" : " " + why));
        send(code, extras);
    }

    private static void send(final int code, final Map<String, Object> extras) {
        final AntiAddictionUICallback cb = callback;
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onCallback(code, extras);
            }
        });
    }

    public static void checkPayLimit(Activity activity, long amount, Callback<CheckPayResult> callback) {
        if (currentUser == null) {
            callback.onError(new IllegalStateException("防沉迷未启动"));
            return;
        }
        // Only verified adults are let in, so the passed player may pay.
        callback.onSuccess(new CheckPayResult(true, "", ""));
    }

    public static void submitPayResult(long amount, com.tapsdk.antiaddiction.Callback<SubmitPayResult> callback) {
        if (currentUser == null) {
            callback.onError(new IllegalStateException("防沉迷未启动"));
            return;
        }
        callback.onSuccess(new SubmitPayResult());
    }

    public static void logout() {
        currentUser = null;
        inGame = false;
        AntiAddictionKit.setCurrentUserAgeLimit(-1);
    }

    /** Seconds of play left: -1 (no limit) for the passed adult, 0 when no player is let in. */
    public static int getRemainingTime() {
        return currentUser == null ? 0 : -1;
    }

    public static void enterGame() {
        inGame = currentUser != null;
        Log.d(TAG, "enterGame: " + (inGame ? "playing" : "no player let in"));
    }

    public static void leaveGame() {
        inGame = false;
        Log.d(TAG, "leaveGame");
    }

    public static void setUnityVersion(String version) {
        Log.d(TAG, "unity version " + version);
    }

    /** The passed player's session token (made from client id and identifier), or null. */
    public static String currentToken() {
        return currentUser == null ? null : "aa_" + Integer.toHexString((clientId + "|" + currentUser).hashCode());
    }

    public static void setRndEnvironment(String key) {
        Log.d(TAG, "environment " + key);
    }

    public static void setTestEnvironment(Activity activity, boolean isTest) {
        Log.d(TAG, "test environment " + isTest);
    }
}
