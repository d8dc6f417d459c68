/*
 * Stand-in for the anti-addiction UI kit's TapTapModel: the TapTap side of real-name authorization.
 * getTapIdentifyToken answers with the token of the TapTap account signed in through
 * TapLoginHelper (onLoginError when none is); fetchTapTapIdentifyInfo makes an identify code from
 * the client id and that token (AntiServerException 401 when there is no token). No network.
 */
package com.tapsdk.antiaddictionui.model;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.antiaddiction.reactor.Observable;
import com.tapsdk.antiaddiction.skynet.exceptions.AntiServerException;
import com.tapsdk.antiaddictionui.entities.response.TapTapIdentifyInfoResult;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;

import java.util.concurrent.Callable;

public class TapTapModel {
    public static AccessToken accessToken;

    public static boolean isTapLogged() {
        return TapLoginHelper.getCurrentAccessToken() != null;
    }

    public void getTapIdentifyToken(Activity activity, TapLoginHelper.TapLoginResultCallback callback) {
        AccessToken token = TapLoginHelper.getCurrentAccessToken();
        if (token != null) {
            callback.onLoginSuccess(token);
        } else {
            callback.onLoginError(new AccountGlobalError("未登录 TapTap"));
        }
    }

    public Observable<TapTapIdentifyInfoResult> fetchTapTapIdentifyInfo(final String clientId) {
        return Observable.fromCallable(new Callable<TapTapIdentifyInfoResult>() {
            @Override
            public TapTapIdentifyInfoResult call() throws Exception {
                AccessToken token = accessToken;
                if (token == null || TextUtils.isEmpty(token.kid)) {
                    throw new AntiServerException(401, "TapTap 授权无效");
                }
                return new TapTapIdentifyInfoResult("idc_" + Integer.toHexString((clientId + "|" + token.kid).hashCode()));
            }
        });
    }
}
