/*
 * Stand-in for the Tencent QQ SDK's Tencent: a plain sign-in with no QQ app and no network.
 * login answers on the main thread through the listener it is given:
 *  - no app id -> onError;
 *  - otherwise -> onComplete with {"ret":0, "openid", "access_token", "expires_in"}, where
 *    openid = 32 hex chars made from the app id (the same player every time) and
 *    access_token = 32 hex chars made from the openid and the time.
 * onActivityResultData has no QQ activity result to take and returns false.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    private static String hex(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final Object answer;
        if (TextUtils.isEmpty(appId)) {
            answer = new UiError(-1, "no app id", "");
        } else {
            JSONObject response = new JSONObject();
            try {
                String openid = hex("qq-openid|" + appId);
                response.put("ret", 0);
                response.put("openid", openid);
                response.put("access_token", hex(openid + "|" + System.currentTimeMillis()));
                response.put("expires_in", "7776000");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = response;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer instanceof UiError) {
                    listener.onError((UiError) answer);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
