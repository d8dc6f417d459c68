/*
 * Stand-in for the anti-addiction kit's IdentifyModel: identifyUserFromTapTap verifies a player by the
 * identify code a TapTap sign-in produced. A non-empty code and user identifier give IdentifyState 0
 * (verified); a missing one fails with AntiServerException 400. No network.
 */
package com.tapsdk.antiaddiction.models;

import android.text.TextUtils;

import com.tapsdk.antiaddiction.entities.response.IdentifyState;
import com.tapsdk.antiaddiction.reactor.Observable;
import com.tapsdk.antiaddiction.skynet.exceptions.AntiServerException;

import java.util.concurrent.Callable;

public class IdentifyModel {

    public Observable<IdentifyState> identifyUserFromTapTap(final String clientId, final String userIdentifier,
                                                            final String code, final int tapLogged) {
        return Observable.fromCallable(new Callable<IdentifyState>() {
            @Override
            public IdentifyState call() throws Exception {
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(userIdentifier) || TextUtils.isEmpty(code)) {
                    throw new AntiServerException(400, "缺少实名认证信息");
                }
                return new IdentifyState(0);
            }
        });
    }
}
