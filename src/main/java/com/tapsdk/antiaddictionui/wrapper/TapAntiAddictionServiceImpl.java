/*
 * Implements the bridge-facing anti-addiction interface. Each method logs the call under TAG and
 * forwards it to AntiAddictionUIKit, except isStandalone, which queries AntiAddictionKit. Methods
 * that answer through a BridgeCallback build a small map, turn it into JSON with
 * BridgeJsonHelper.object2JsonString and pass the string to onResult. Pay checks, pay submission
 * and anti-addiction events answer later from inner callbacks, while the getters answer within the
 * call itself. The class keeps no state beyond its logger.
 */
package com.tapsdk.antiaddictionui.wrapper;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.antiaddictionui.Callback;
import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.tds.common.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class TapAntiAddictionServiceImpl implements TapAntiAddictionService {

    private final static String TAG = "TapAntiAddictionServiceImpl";
    /**
     * All calls log to the shared "common_log" logger, tagged with this class name.
     */
    private final Logger logger = Logger.get("common_log");

    @Override
    public void init(Activity activity, String gameIdentifier, boolean showSwitchAccount) {
        logger.i(TAG, "initWithoutCallback(gameIdentifier:" + gameIdentifier
                + ", showSwitchAccount:" + showSwitchAccount);
        // The gameIdentifier from the engine becomes the client id of the Config.
        Config config = new Config.Builder()
                .withClientId(gameIdentifier)
                .showSwitchAccount(showSwitchAccount)
                .build();
        AntiAddictionUIKit.init(activity, config);
    }

    @Override
    public void setAntiAddictionCallback(final BridgeCallback bridgeCallback) {
        logger.i(TAG, "setAntiAddictionCallback");
        // Each call registers a new UI callback wrapping this bridgeCallback. Every later event is
        // then forwarded as code plus extras JSON.
        AntiAddictionUIKit.setAntiAddictionCallback(new AntiAddictionUICallback() {
            @Override
            public void onCallback(int code, Map<String, Object> extras) {
                sendCallbackDataToEngine(code, extras, bridgeCallback);
            }
        });
    }

    /**
     * Deprecated overloads pass their arguments straight through with no conversion.
     */
    @Override
    public void startup(Activity activity, boolean useTapLogin, String userIdentifier) {
        logger.i(TAG, "startup(useTapLogin:" + useTapLogin + ", userIdentifier:" + userIdentifier);
        AntiAddictionUIKit.startup(activity, useTapLogin, userIdentifier);
    }

    @Override
    public void startup(Activity activity, String userIdentifier, boolean isTapUser) {
        logger.i(TAG, "startup(userIdentifier:" + userIdentifier + ", isTapUser:" + isTapUser);
        AntiAddictionUIKit.startup(activity, userIdentifier, isTapUser);
    }

    @Override
    public void startupWithTapTap(Activity activity, String userIdentifier) {
        logger.i(TAG, "startupWithTapTap(userIdentifier:" + userIdentifier);
        AntiAddictionUIKit.startupWithTapTap(activity, userIdentifier);
    }

    @Override
    public void checkPayLimit(Activity activity, long amount, final BridgeCallback bridgeCallback) {
        logger.i(TAG, "checkPayLimit(amount:" + amount);
        // This is the UI package's Callback type, whose results are translated into the bridge
        // JSON below.
        AntiAddictionUIKit.checkPayLimit(activity, amount, new Callback<CheckPayResult>() {
            @Override
            public void onSuccess(CheckPayResult data) {
                // Success JSON carries success 0, status as 1 when data.status is true or 0
                // otherwise, and the title and description from the result.
                Map<String, Object> params = new HashMap<>(4);
                // 正常返回
                params.put("success", 0);
                params.put("status", data.status ? 1 : 0);
                params.put("title", data.title);
                params.put("description", data.description);
                bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
            }

            @Override
            public void onError(Throwable e) {
                String errorMsg;
                // Falls back to toString when the message is null or empty, so the description
                // holds at least the exception's class name.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    errorMsg = e.getMessage();
                } else {
                    errorMsg = e.toString();
                }

                Map<String, Object> params = new HashMap<>(2);
                // Failure JSON has only success -1 and description, with no status or title keys.
                params.put("success", -1);
                params.put("description", errorMsg);
                bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
            }
        });
    }

    @Override
    public void submitPayResult(long submitAmount, final BridgeCallback bridgeCallback) {
        logger.i(TAG, "submitPayResult(amount:" + submitAmount);
        // Uses the core Callback from com.tapsdk.antiaddiction, not the UI package's Callback of
        // the same simple name that checkPayLimit uses.
        AntiAddictionUIKit.submitPayResult(submitAmount, new com.tapsdk.antiaddiction.Callback<SubmitPayResult>() {
            @Override
            public void onSuccess(SubmitPayResult submitPayResult) {
                // Only the success flag 0 is sent; fields of SubmitPayResult are not forwarded.
                Map<String, Object> params = new HashMap<>(1);
                // 此类结果不关注返回数据
                params.put("success", 0);
                bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
            }

            @Override
            public void onError(Throwable e) {
                String errorMsg;
                // Same message fallback as in checkPayLimit, producing success -1 with a
                // description.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    errorMsg = e.getMessage();
                } else {
                    errorMsg = e.toString();
                }

                Map<String, Object> params = new HashMap<>(2);
                params.put("success", -1);
                params.put("description", errorMsg);
                bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
            }
        });
    }

    @Override
    public void logout() {
        logger.i(TAG, "logout");
        AntiAddictionUIKit.logout();
    }

    @Override
    @Deprecated
    public void getCurrentUserAgeLimit(BridgeCallback bridgeCallback) {
        logger.i(TAG, "getCurrentUserAgeLimit");
        // 该接口过期，通过默认值返回
        Map<String, Object> params = new HashMap<>(1);
        // Answers with the fixed value -1 without querying any kit.
        params.put("ageLimit", -1);
        bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
    }

    @Override
    public void getCurrentUserRemainTime(BridgeCallback bridgeCallback) {
        logger.i(TAG, "getCurrentUserRemainTime");
        Map<String, Object> params = new HashMap<>(1);
        // The remaining time is read synchronously at call time, and the callback fires before
        // this method returns.
        params.put("remainTime", AntiAddictionUIKit.getRemainingTime());
        bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
    }

    @Override
    public void enterGame() {
        logger.i(TAG, "enterGame");
        AntiAddictionUIKit.enterGame();
    }

    @Override
    public void leaveGame() {
        logger.i(TAG, "leaveGame");
        AntiAddictionUIKit.leaveGame();
    }

    @Override
    public void setUnityVersion(String unityVersion) {
        logger.i(TAG, "setUnityVersion(version:" + unityVersion);
        AntiAddictionUIKit.setUnityVersion(unityVersion);
    }

    @Override
    public void getCurrentToken(BridgeCallback callback) {
        logger.i(TAG, "getCurrentToken");
        Map<String, Object> params = new HashMap<>(1);
        // The token is whatever AntiAddictionUIKit.currentToken() returns at call time, serialized
        // under the key "token".
        params.put("token", AntiAddictionUIKit.currentToken());
        callback.onResult(BridgeJsonHelper.object2JsonString(params));
    }

    @Override
    public void isStandalone(BridgeCallback bridgeCallback) {
        logger.i(TAG, "isStandalone");
        Map<String, Object> params = new HashMap<>(1);
        // The boolean is sent as 1 or 0, the same integer encoding checkPayLimit uses for status.
        params.put("isStandalone", AntiAddictionKit.isStandalone() ? 1 : 0);
        bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
    }

    @Override
    public void setRndEnvironment(String newKey) {
        logger.i(TAG, "setRndEnvironment(newKey:" + newKey);
        AntiAddictionUIKit.setRndEnvironment(newKey);
    }

    @Override
    public void setTestEnvironment(Activity activity, boolean isTest) {
        logger.i(TAG, "setTestEnvironment(isTest:" + isTest);
        AntiAddictionUIKit.setTestEnvironment(activity, isTest);
    }

    private void sendCallbackDataToEngine(int code, Map<String, Object> extras, BridgeCallback bridgeCallback) {
        // Every anti-addiction event is wrapped as code plus extras. The extras map is nested
        // unchanged, so its contents are serialized by BridgeJsonHelper along with it.
        Map<String, Object> params = new HashMap<>(2);
        params.put("code", code);
        params.put("extras", extras);
        bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(params));
    }
}
